/*
 * Shows the React Native "TrainingMap" component under a toolbar whose back arrow closes the
 * activity. onCreate inflates the layout and sets up the toolbar, then reads the "params" bundle
 * from the intent to use as initial props. If the base class provides a root view, it is given a
 * grey background and started, and it is then added to the layout's container.
 */
package horse.schvung.equilab.training

import android.os.Bundle
import android.view.View
import base.ReactBaseActivity
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R

class TrainingMapActivity : ReactBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        val rootView = binding.root
        setContentView(rootView)
        fun setupActivityToolbar() {
            val view = binding.reactBaseToolbar
            val reactBaseToolbar = view
            reactBaseToolbar.setNavigationIcon(getDrawable(R.drawable.ic_baseline_arrow_back_ios_24))
            view.setNavigationOnClickListener { onNavigationClick(it) }
        }
        setupActivityToolbar()
        // Null when the intent carries no "params" extra; the component is then started with no
        // initial props.
        val bundle = intent.getBundleExtra("params")
        val reactRootView = reactRootView
        if (reactRootView != null) {
            reactRootView.setBackgroundColor(getColor(R.color.background_react_grey))
        }
        val reactRootView1 = this.reactRootView
        if (reactRootView1 != null) {
            reactRootView1.startReactApplication(reactInstanceManager, "TrainingMap", bundle)
        }
        // The root view is attached to the container only after its application has been started.
        binding.reactNativeBaseView.addView(this.reactRootView)
    }

    private fun onNavigationClick(view: View) {
        // Back navigation only finishes this activity.
        finish()
    }

}
