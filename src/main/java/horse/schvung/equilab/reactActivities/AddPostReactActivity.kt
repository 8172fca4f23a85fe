/*
 * Hosts the "AddPost" React Native component with no initial properties, under a toolbar that uses
 * the find-friends title string and a back chevron. Activity results are also passed to the shared
 * App.callbackManager.
 */
package horse.schvung.equilab.reactActivities

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.App

class AddPostReactActivity : ReactBaseActivity() {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After the superclass handles a result, it is passed to App.callbackManager, so a flow
        // started through that manager from this screen gets its outcome here.
        App.callbackManager.onActivityResult(requestCode, resultCode, data)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = binding.reactBaseToolbar
        toolbar.title = getString(R.string.feed_find_friends)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.chevron_left_bordeaux)
        toolbar.setNavigationOnClickListener { finish() }
        binding.reactNativeBaseView.addView(reactRootView())
        // Passing null properties starts the component without any initial props.
        reactRootView()?.startReactApplication(reactInstanceManager(), "AddPost", null)

    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "AddPost")
        super.onResume()
    }
}
