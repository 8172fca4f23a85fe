/*
 * Shows the React Native "Leaderboard" component, with no props, beneath a toolbar titled with the
 * e-riders challenge leaderboard string. The toolbar's back arrow closes the activity. The root
 * view is started first and then added to the binding's container.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R

class ERidersActivity : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val toolbar: Toolbar = binding.reactBaseToolbar

        toolbar.title = getString(R.string.eriders_challenge_leaderboard_title)
        toolbar.navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener { finish() }

        mReactRootView?.startReactApplication(
            mReactInstanceManager,
            "Leaderboard",
            null
        )
        binding.reactNativeBaseView.addView(mReactRootView)
    }
}
