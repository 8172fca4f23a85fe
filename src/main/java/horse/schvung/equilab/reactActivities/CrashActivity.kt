/*
 * Launches the React Native component named "OnPurposeCrash" with no props, on a black-background
 * layout. createIntent accepts a nullable context and adds no extras.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import base.ReactBaseActivity
import horse.schvung.equilab.R

class CrashActivity : ReactBaseActivity() {
    companion object {
        fun createIntent(
            context: Context?
        ): Intent {
            val result = Intent(context, CrashActivity::class.java)
            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_react_black_background)

        val viewContainer = findViewById<FrameLayout>(R.id.react_native_base_view)
        viewContainer.addView(mReactRootView)

        // The root view is attached to the container before its application starts; no lifecycle
        // overrides follow.
        mReactRootView?.startReactApplication(
            mReactInstanceManager,
            "OnPurposeCrash",
            null
        )
    }
}
