/*
 * Hosts the React Native "Exercises" screen in a plain activity with no toolbar. onCreate inflates
 * the base layout, mounts the React root view and starts the JS app with the current user's id as
 * its initial prop. onResume reports the screen before the base class resumes, and activity
 * results are also passed to a shared callback manager.
 */
package horse.schvung.equilab.reactActivities

import android.content.Intent
import android.os.Bundle
import app.lannetro.AppUtils
import app.ui.binding.ReactBaseBinding
import base.ReactBaseActivity
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.App

class ExercisesActivity : ReactBaseActivity() {
    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "Exercises")
        super.onResume()
    }


    /**
     * The base class handles each result first, then every result is also forwarded to
     * App.callbackManager, whatever its request code.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        App.callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(createReactRootView())
        val param = Bundle()
        param.putString("userId", AppUtils.currentUserId)
        createReactRootView()?.startReactApplication(reactInstanceManager(), "Exercises", param)
    }
}
