/*
 * Shows the React Native "SharedFeed" screen in the base layout with no initial props, and passes
 * every activity result to App.callbackManager.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.ui.binding.ReactBaseBinding
import base.ReactBaseActivity
import horse.schvung.equilab.network.App

class SharedFeed : ReactBaseActivity() {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs after the base class handles the result, for every request code.
        App.callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(reactRootView)
        reactRootView?.startReactApplication(instanceManager, "SharedFeed", null)
    }

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, SharedFeed::class.java)
    }
}
