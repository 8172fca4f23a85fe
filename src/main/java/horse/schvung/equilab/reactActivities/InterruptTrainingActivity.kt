/*
 * Hosts the React Native "InterruptTraining" screen inside a native activity. Callers build the
 * launching intent with newIntent, and onCreate copies its screen, phoneModel and isCrash extras
 * into a Bundle of initial props for the React module. Activity results are passed on to
 * App.callbackManager after the superclass has handled them.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import base.ReactBaseActivity

import horse.schvung.equilab.network.App

import app.ui.binding.ReactBaseBinding

class InterruptTrainingActivity : ReactBaseActivity() {

    companion object {
        /**
         * isCrash defaults to true both here and when it is read back in onCreate. An intent built
         * elsewhere without the extra therefore behaves like one built here with the default.
         */
        fun newIntent(context: Context, screen: String?, phoneModel: String? = null, isCrash: Boolean = true) =
            Intent(context, InterruptTrainingActivity::class.java)
                .putExtra("screen", screen)
                .putExtra("phoneModel", phoneModel)
                .putExtra("isCrash", isCrash)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        App.callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.reactNativeBaseView.addView(reactRootView)

        val reactNativeExtras = Bundle()
        reactNativeExtras.putString("screen", intent.getStringExtra("screen"))
        reactNativeExtras.putString("phoneModel", intent.getStringExtra("phoneModel"))
        reactNativeExtras.putBoolean("isCrash", intent.getBooleanExtra("isCrash", true))

        reactRootView?.startReactApplication(reactInstanceManager, "InterruptTraining", reactNativeExtras)
    }
}
