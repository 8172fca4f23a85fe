package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.facebook.react.ReactFragment
import com.facebook.react.ReactRootView

/**
 * ReactFragment that can clear a "loading" app property on its first resume.
 */
class TrainingDetailsTabFragment : ReactFragment() {

    /**
     * The root view created by ReactFragment, if it is a ReactRootView.
     */
    private var reactRootView: ReactRootView? = null

    /**
     * Indicates that the fragment has been resumed (at least) once.
     */
    private var resumedOnce: Boolean = false

    /**
     * Whether the fragment should be marked as loaded after being first resumed.
     */
    var finishLoadingOnResume: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState).also {
            // as? leaves reactRootView null when the superclass returns some other view or null.
            // The onResume update is then a no-op.
            reactRootView = it as? ReactRootView
        }
    }

    override fun onResume() {
        // Only the first resume is handled. Setting finishLoadingOnResume after that point has no
        // effect.
        if (!resumedOnce) {
            resumedOnce = true

            if (finishLoadingOnResume) {
                reactRootView?.apply {
                    val props = getAppProperties()
                    props?.putBoolean("loading", false)
                    // The bundle is assigned back so that the root view receives the updated
                    // properties.
                    setAppProperties(props)
                }
            }
        }

        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
