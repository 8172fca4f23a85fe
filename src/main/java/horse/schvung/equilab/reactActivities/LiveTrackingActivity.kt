/*
 * Hosts the React Native "LiveTrackingFS" module under a toolbar titled with the safety string,
 * whose back arrow finishes the activity. The postContentMap bundle from the intent gets the
 * current user id added and becomes the module's initial props. Attaching the root view and
 * starting the module are dispatched through a main-thread coroutine, so they run after onCreate
 * returns rather than inside it.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType

import app.lannetro.AppUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LiveTrackingActivity : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_react_base_with_toolbar)

        val reactBaseToolbar: Toolbar = findViewById(R.id.react_base_toolbar)
        reactBaseToolbar.title = getString(R.string.safety)

        reactBaseToolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.back_arrow_grey)

        reactBaseToolbar.setNavigationOnClickListener { onNavigationClick(it) }

        val postContentMap = intent.getBundleExtra("postContentMap")
        // When the extra is absent, the safe call skips adding userId and the module starts with
        // null props.
        postContentMap?.putString("userId", AppUtils.getCurrentUserId())

        CoroutineScope(Dispatchers.Main).launch {
            runOnUiThread {
                findViewById<FrameLayout>(R.id.react_native_base_view).addView(reactRootView)

                reactRootView?.startReactApplication(reactInstanceManager, "LiveTrackingFS", postContentMap)
            }
        }
    }

    fun onNavigationClick(view: View) {
        finish()
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(activity = this, moduleName = "LiveTrackingFS")
        super.onResume()
    }
}
