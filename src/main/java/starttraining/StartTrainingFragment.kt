/*
 * Hosts the React Native "StartTraining" screen in the start tab of TabActivity and passes native
 * results back to it. The React root view is made in onAttach, added to the layout in
 * onCreateView, started with initial props in onViewCreated and unmounted in onDestroyView. The
 * settings screens are opened with a Promise kept in a field, and the next onResume resolves it
 * with the stored preference. onResume also runs the location permission flow once and updates the
 * React props when access is granted.
 */
package starttraining

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import kotlinx.coroutines.launch
import horse.schvung.equilab.R
import horse.schvung.equilab.models.LanneTroSetting
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.network.ActiveHorsesHandler
import horse.schvung.equilab.network.App
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.reactActivities.AudioCoachSettingsActivity
import horse.schvung.equilab.reactActivities.LiveTrackingSettingsActivity
import horse.schvung.equilab.reactActivities.TrailListActivity
import horse.schvung.equilab.tabs.TabActivity
import training.Training
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.DeepLinkHandler
import app.ui.binding.StartTrainingReactBinding

class StartTrainingFragment : Fragment() {

    /**
     * Runs on every construction, so the horse list follows whoever is signed in when the start
     * tab is made.
     */
    init {
        ActiveHorsesHandler.getInstance().reset()
    }

    /**
     * Set when the permission flow is launched, so later resumes of this instance do not ask
     * again.
     */
    private var startHandled = false

    /**
     * Makes a new training id, stores it as the shared live tracking id and shows the loading view
     * until the share link callback hides it.
     */
    fun showLoadingOverlay() {
        binding.loadingLink.visibility = View.VISIBLE
        val tabActivity = activity as TabActivity
        val trainingId = Training.newId()
        AppPrefs.sharedLiveTrackingTrainingId = trainingId
        DeepLinkHandler(tabActivity).shareTrainingLink(trainingId) {
            binding.loadingLink.visibility = View.GONE
        }
    }


    private var reactRootView: ReactRootView? = null
    /**
     * Promise from openLiveTrackingSettings, held until the next onResume resolves and clears it.
     */
    private var liveTrackingPromise: Promise? = null
    private var audioCoachPromise: Promise? = null
    private var reactInstanceManager: ReactInstanceManager? = null
    private lateinit var reactModule: ReactCommunicator.ReactCommunicatorModule
    private lateinit var binding: StartTrainingReactBinding

    /**
     * The promise is resolved in onResume with the saved audio feedback flag once the settings
     * activity returns. A second call before that overwrites the stored promise.
     */
    fun openAudioCoachSettings(promise: Promise) {
        audioCoachPromise = promise
        startActivity(Intent(context, AudioCoachSettingsActivity::class.java))
    }

    fun openLiveTrackingSettings(promise: Promise) {
        liveTrackingPromise = promise
        startActivity(
            Intent(activity, LiveTrackingSettingsActivity::class.java).apply {
                // Passes the current flag so the settings screen opens in the matching state.
                putExtra("liveTrackingIsEnabled", AppPrefs.safetyTrackingEnabled)
            }
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Created here, before onCreateView, so the inflated layout can add it as a child.
        reactRootView = ReactRootView(context)
        reactInstanceManager = App.instance.reactNativeHost.reactInstanceManager
        reactModule = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(context))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = StartTrainingReactBinding.inflate(inflater, container, false).apply {
            reactNativeStartTraining.rootView?.setBackgroundResource(R.color.background_react_grey)
            reactNativeStartTraining.addView(reactRootView)
        }

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Returning from a settings activity resumes this fragment, so the possibly changed
        // preference reaches React here. Each promise is nulled so it resolves only once.
        if (liveTrackingPromise != null) {
            liveTrackingPromise!!.resolve(AppPrefs.safetyTrackingEnabled)
            liveTrackingPromise = null
        }

        if (audioCoachPromise != null) {
            audioCoachPromise!!.resolve(LanneTroSetting.savedSetting.audioFeedback)
            audioCoachPromise = null
        }

        // Once the start tab is shown, ask for location permission and pass the result to React
        if (isVisible && !startHandled) {
            val tabActivity = activity as? TabActivity ?: return
            // Runs only when the start tab is the selected bar item. Otherwise startHandled stays
            // false and a later resume tries again.
            if (tabActivity.selectedItemId2 == TabFragment.START.barItemViewId) {
                startHandled = true
                tabActivity.lifecycleScope.launch {
                    val hasPermission = ContextCompat.checkSelfPermission(
                        tabActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED

                    if (!hasPermission) {
                        // A false result from AppUtils ends the flow and leaves the props
                        // unchanged.
                        if (!AppUtils.requestLocationPermission(tabActivity)) return@launch
                    }
                    val isGranted = tabActivity.requestPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    // On denial the settings dialog is shown and the props keep
                    // isWaitingForLocationPermission as set in onViewCreated.
                    if (!isGranted) {
                        AppUtils.showPermissionSettingsDialog(
                            tabActivity,
                            tabActivity.getString(R.string.permission_location_denied_message)
                        )
                        return@launch
                    }
                    // Reads the current props, flips both permission flags and hands them back.
                    // setAppProperties re-renders the React app with the new values.
                    val props = reactRootView?.getAppProperties()
                    props?.putBoolean("isWaitingForLocationPermission", false)
                    props?.putBoolean("isLocationPermissionGranted", true)
                    reactRootView?.setAppProperties(props)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val initialProps = Bundle()
        initialProps.putString("userId", AppUtils.getCurrentUserId())
        initialProps.putBoolean("isLiveTrackingEnabled", AppPrefs.safetyTrackingEnabled)
        initialProps.putBoolean("isAudioCoachEnabled", LanneTroSetting.savedSetting.audioFeedback)
        val hasLocationPermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Only one of the two flags is put in the bundle, so React sees the other as absent.
        if (hasLocationPermission) {
            initialProps.putBoolean("isLocationPermissionGranted", true)
        } else {
            initialProps.putBoolean("isWaitingForLocationPermission", true)
        }
        binding.toolbar.apply {
            title = getString(R.string.general_track)
            inflateMenu(R.menu.menu_start_training_react)
            setOnMenuItemClickListener {
                startActivity(Intent(activity, TrailListActivity::class.java))
                // Returns false, so the menu click is not reported as consumed.
                false
            }
        }

        // The module name must match the component registered on the React side, and initialProps
        // become its first props.
        reactRootView?.startReactApplication(
            reactInstanceManager,
            "StartTraining",
            initialProps,
        )
    }

    override fun onDestroyView() {
        // Unmounts the React app and detaches the root view from its parent. The same view, made
        // in onAttach, can then be added again if onCreateView runs once more.
        reactRootView?.unmountReactApplication()
        (reactRootView?.parent as? ViewGroup)?.removeView(reactRootView)
        super.onDestroyView()
    }
}
