/*
 * Hosts a React root view inside the inflated base layout and keeps the expanded flag both as a
 * field and in the props it sends. The arguments bundle from newInstance is the source of every
 * prop: onCreate reads the starting flag from it, onViewCreated starts the component, and each
 * expand or collapse copies the arguments with the current flag and an animated flag and sets them
 * as the root view's new properties.
 */
package trainingdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.facebook.react.ReactRootView
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App

/**
 * One tab of the training details: the "TrainingDetails" React component for the tab named in
 * the arguments. Whether its rows are expanded is passed to the component as a prop.
 */
class TrainingTabFragment : Fragment() {
    private var expanded = false
    private var reactRootView: ReactRootView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must have been set, as newInstance does; requireArguments throws otherwise.
        expanded = requireArguments().getBoolean("expanded")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_react_base, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val root = ReactRootView(requireContext())
        view.findViewById<FrameLayout>(R.id.react_native_base_view)?.addView(root)
        // The first render is never animated, and it uses the current field, so a flag changed
        // while no view existed is applied here.
        root.startReactApplication(App.instance.reactNativeHost.reactInstanceManager, "TrainingDetails", props(false))
        reactRootView = root
    }

    override fun onDestroyView() {
        // The component is unmounted with the view; until the next onViewCreated, update only
        // stores the flag.
        reactRootView?.unmountReactApplication()
        reactRootView = null
        super.onDestroyView()
    }

    fun isExpanded(): Boolean = expanded

    fun setExpanded(expand: Boolean) = update(expand, false)

    fun animateExpanded(value: Boolean) = update(value, true)

    fun collapse() = update(false, true)

    private fun update(expand: Boolean, animated: Boolean) {
        expanded = expand
        reactRootView?.appProperties = props(animated)
    }

    /**
     * The arguments are copied, so the stored bundle keeps its starting flag while the props still
     * carry trainingId, tab and gaitlessFlags.
     */
    private fun props(animated: Boolean) = Bundle(requireArguments()).apply {
        putBoolean("expanded", expanded)
        putBoolean("animated", animated)
    }

    companion object {
        fun newInstance(trainingId: String, tab: String, gaitlessFlags: ArrayList<String>, expanded: Boolean) =
            TrainingTabFragment().apply {
                arguments = Bundle().apply {
                    putString("trainingId", trainingId)
                    putString("tab", tab)
                    putStringArrayList("gaitlessFlags", gaitlessFlags)
                    putBoolean("expanded", expanded)
                }
            }
    }
}
