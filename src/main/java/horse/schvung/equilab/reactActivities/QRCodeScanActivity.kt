/*
 * Hosts the React component "QRCodeScan" under a toolbar with a fixed title and a back arrow that
 * finishes. The current user id is its only prop.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import horse.schvung.equilab.R
import app.ui.binding.ReactBaseWithToolbarBinding
import app.lannetro.AppUtils

class QRCodeScanActivity: ReactBaseActivity() {
    private lateinit var binding: ReactBaseWithToolbarBinding

    private fun onBackClicked(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)

        setContentView(binding.root)
        binding.reactBaseToolbar.title = "QRCode scan"
        binding.reactBaseToolbar.setNavigationIcon(
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        )
        binding.reactBaseToolbar.setNavigationOnClickListener { onBackClicked(it) }

        binding.reactNativeBaseView.addView(createReactRootView())

        val params = Bundle().apply {
            // If there is no current user, the id is null; Bundle stores that null, so the React
            // side gets an empty userId.
            putString("userId", AppUtils.getCurrentUserId())
        }

        createReactRootView()?.startReactApplication(reactInstance, "QRCodeScan", params)
    }
}
