/*
 * Shows the React Native "ChallengePopup" component with no props on a white root view. The
 * NoStatusBar theme is applied after super.onCreate and before the content view is inflated.
 */
package horse.schvung.equilab.reactActivities

import android.graphics.Color
import android.os.Bundle
import base.ReactBaseActivity
import app.ui.binding.ReactBaseBinding
import horse.schvung.equilab.R

class ChallengePopupActivity : ReactBaseActivity() {
    private lateinit var binding: ReactBaseBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(R.style.NoStatusBar)

        binding = ReactBaseBinding.inflate(layoutInflater)

        setContentView(binding.root)

        binding.reactNativeBaseView.addView(mReactRootView)

        mReactRootView?.setBackgroundColor(Color.WHITE)

        mReactRootView?.startReactApplication(
            mReactInstanceManager,
            "ChallengePopup",
            null
        )
    }
}
