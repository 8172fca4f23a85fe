/*
 * Embeds the React Native "UserProfile" component in a native fragment with a toolbar. onAttach
 * creates the ReactRootView and fetches the shared ReactInstanceManager and an event module.
 * onCreateView puts the root view into the layout, and onViewCreated starts the component with the
 * current user's id. Visibility changes are sent to JavaScript as "componentWillAppear" and
 * "componentWillDisappear" events, and onDestroyView unmounts the component.
 */
package app.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.lannetro.AppUtils
import app.ui.binding.UserProfileReactFragmentBinding
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactApplicationContext
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.App
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.settings.EditUserActivity
import horse.schvung.equilab.settings.SettingsActivity
import horse.schvung.equilab.tabs.TabActivity

class UserProfileFragment : Fragment() {

    /**
     * Created once per attach and reused across view recreation, so it must be detached in
     * onDestroyView before it is added again.
     */
    var reactRootView: ReactRootView? = null
    var reactInstanceManager: ReactInstanceManager? = null
    var communicatorModule: ReactCommunicator.ReactCommunicatorModule? = null
    lateinit var binding: UserProfileReactFragmentBinding

    override fun onAttach(context: Context) {
        super.onAttach(context)
        reactRootView = ReactRootView(context)

        reactInstanceManager = App.getInstance().reactNativeHost.reactInstanceManager
        communicatorModule = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(context))

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        binding = UserProfileReactFragmentBinding.inflate(inflater, container, false)

        // Add the ReactRootView to the FrameLayout
        binding.reactNativeUserProfile.rootView?.setBackgroundResource(R.color.background_react_grey)
        // A view can have only one parent, so this addView throws IllegalStateException unless
        // onDestroyView removed the root view from the previous layout.
        binding.reactNativeUserProfile.addView(reactRootView)

        return binding.root
    }

    /**
     * Runs on show and hide transactions. Showing restores the status bar and screen tracking,
     * which requires the host to be a TabActivity; hiding notifies the React side.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        // Send event based on whether fragment becomes visible
        if (!hidden) {
            (activity as TabActivity).setStatusBarStyle(false)
            ScreenTrackingType.ProfileScreen.setCurrentScreen(activity)
        } else {
            communicatorModule?.sendEvent(reactInstanceManager?.currentReactContext, "componentWillDisappear", "UserProfile")

        }
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        // Sent before super.onResume, using the shared instance's currentReactContext, which can
        // still be null before the instance has started.
        communicatorModule?.sendEvent(reactInstanceManager?.currentReactContext, "componentWillAppear", "UserProfile")
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val bundle = Bundle()
        // Both keys carry the current user's id, so the component shows the viewer's own profile.
        bundle.putString("profileUserId", AppUtils.getCurrentUserId())
        bundle.putString("userId", AppUtils.getCurrentUserId())

        binding.userProfileToolbar.title = getString(R.string.profile_profile)
        setupToolbar(binding.userProfileToolbar)

        // Runs after onCreateView added the root view; the bundle becomes the component's initial
        // props.
        reactRootView?.startReactApplication(reactInstanceManager, "UserProfile", bundle)
    }

    override fun onDestroyView() {
        // Unmounts first and then detaches, so the next onCreateView can attach the same root view
        // again.
        reactRootView?.unmountReactApplication()
        (reactRootView?.parent as? ViewGroup)?.removeView(reactRootView)
        super.onDestroyView()
    }

    fun setupToolbar(toolbar: Toolbar) {
        toolbar.inflateMenu(R.menu.menu_tab)
        val iconVisibility = toolbar.menu.findItem(R.id.menu_edit)
        iconVisibility.isVisible = true
        toolbar.setOnMenuItemClickListener {
            handleMenuItem(it)
        }
    }

    private fun handleMenuItem(menuItem: MenuItem): Boolean {
        // Returns true for the two items it handles after starting the matching activity, and
        // false for any other item, leaving that item unconsumed.
        return when (menuItem.itemId) {

            R.id.menu_settings -> {
                startActivity(Intent(context, SettingsActivity::class.java))
                true
            }
            R.id.menu_edit -> {
                startActivity(Intent(context, EditUserActivity::class.java))
                true
            }
            else -> false
        }
    }
}
