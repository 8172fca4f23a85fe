/*
 * Hosts the React Native component "CoachingTemplate" inside a native layout and tells the
 * JavaScript side when the screen shows or hides. onCreate inflates the layout, creates a
 * communicator module and mounts a new ReactRootView, started on the host's instance manager, into
 * the layout's container. onResume and onPause send "componentWillAppear" and
 * "componentWillDisappear" through that module, and onDestroy unmounts the root view. Both fields
 * are set in onCreate, and the later lifecycle callbacks rely on that.
 */
package horse.schvung.equilab.tabs

import android.content.Intent
import android.os.Bundle
import app.ui.binding.ReactBaseBinding
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactApplicationContext
import horse.schvung.equilab.network.App
import horse.schvung.equilab.ReactCommunicator
import ellera.ElleRaRootView

class CoachingTemplate : ReactActivity() {

    /**
     * Assigned in onCreate; onPause and onResume dereference it with !!, so they depend on
     * onCreate having run first.
     */
    private var communicatorModule: ReactCommunicator.ReactCommunicatorModule? = null

    /**
     * Kept so onDestroy can unmount the same root view that onCreate mounted; it is null before
     * onCreate and after onDestroy.
     */
    private var mountedRootView: ReactRootView? = null

    /**
     * Returns the instance of the [ReactActivityDelegate], whose root view is a [ElleRaRootView].
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        // The delegate builds a ElleRaRootView instead of a plain ReactRootView for every
        // root it creates.
        return object : ReactActivityDelegate(this, mainComponentName) {
            override fun createRootView(): ReactRootView = ElleRaRootView(this@CoachingTemplate)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result goes to the app-wide callback manager only after the base activity has
        // handled it.
        App.callbackManager.onActivityResult(requestCode, resultCode, data)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ReactBaseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Wraps this activity in a fresh ReactApplicationContext; the module is used only to send
        // the lifecycle events below.
        communicatorModule = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(this))

        val reactInstanceManager = reactNativeHost.reactInstanceManager

        // This root view is built directly here, not through the delegate's createRootView.
        val reactRootView = ReactRootView(this)
        mountedRootView = reactRootView
        binding.reactNativeBaseView.addView(reactRootView)

        // Starts the registered component "CoachingTemplate" with no initial props.
        reactRootView.startReactApplication(reactInstanceManager, "CoachingTemplate", null)
    }



    override fun onPause() {
        super.onPause()
        communicatorModule!!.sendEvent(reactNativeHost.reactInstanceManager!!.currentReactContext, "componentWillDisappear", null)
    }

    override fun onResume() {
        super.onResume()
        communicatorModule!!.sendEvent(reactNativeHost.reactInstanceManager!!.currentReactContext, "componentWillAppear", null)
    }

    override fun onDestroy() {
        // Unmounting happens before super.onDestroy so the React tree is torn down while the
        // activity still exists; clearing the field stops a second unmount.
        mountedRootView?.unmountReactApplication()
        mountedRootView = null
        super.onDestroy()
    }
}
