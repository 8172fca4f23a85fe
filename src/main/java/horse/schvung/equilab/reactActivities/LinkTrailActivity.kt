/*
 * Shows the React Native "LinkTrail" module for one training, with native close and clear buttons
 * around it. The trainingId extra set by newIntent is kept in a field so that onResume can attach
 * it to the analytics event; it is also passed with the current user id as initial props. The
 * clear button does not change the native view; it sends an onClearTrailLinkClick event to the
 * running React context.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import base.ReactBaseActivity

import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

import app.lannetro.AppUtils

import app.ui.binding.ActivityLinkTrailBinding

class LinkTrailActivity : ReactBaseActivity() {

    companion object {
        fun newIntent(context: Context, trainingId: String) =
            Intent(context, LinkTrailActivity::class.java)
                .putExtra("trainingId", trainingId)
    }

    private lateinit var trainingId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityLinkTrailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.closeButton.setOnClickListener { onBackClick(it) }
        binding.clearButton.setOnClickListener { onClearTrailClick(it) }
        binding.linkTrailLayout.addView(reactRootView)

        // A missing extra becomes an empty string, so the lateinit field is always initialised
        // before onResume reads it.
        trainingId = intent.getStringExtra("trainingId") ?: ""

        val reactNativeExtras = Bundle()
        reactNativeExtras.putString("trainingId", trainingId)
        reactNativeExtras.putString("trainingId", trainingId)
        reactNativeExtras.putString("userId", AppUtils.getCurrentUserId())

        reactRootView?.startReactApplication(reactInstanceManager, "LinkTrail", reactNativeExtras)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onBackClick(view: View) {
        finish()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClearTrailClick(view: View) {
        val reactContext = reactNativeHost.reactInstanceManager.currentReactContext
        communicatorModule?.sendEvent(reactContext, "onClearTrailLinkClick", null)
    }

    override fun onResume() {
        SegmentAnalyticsScreen.LinkTrail.trackScreen(
            mapOf("trainingId" to trainingId),
        )
        super.onResume()
    }
}
