/*
 * Hosts the "ResubscriptionOffer" React Native screen and runs subscription purchases for it.
 * onCreate creates a PremiumBilling instance and registers a listener on it. It then connects the
 * billing client in a main-dispatcher coroutine and starts the React app with the cached prices
 * and the current user id. buyProduct starts a purchase only once that connection has reported
 * code 0 and a user id exists, and it passes along the reason taken from the "reason_id" extra.
 * When the listener reports a refresh, the activity closes the connection, sets a result, syncs
 * purchases and finishes; onDestroy also closes the connection.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import com.facebook.react.bridge.Arguments
import com.revenuecat.purchases.Purchases

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.SubscriptionPriceRetriever
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.PremiumBilling

import app.ui.binding.ReactBaseBinding

class ResubscriptionOfferActivity : ReactBaseActivity() {
  private lateinit var binding: ReactBaseBinding
  private var subscriptionManager: PremiumBilling? = null
  /**
   * Written only by the connect coroutine in onCreate, so buy requests made before that coroutine
   * finishes with code 0 are dropped.
   */
  private var canPurchase = false

  /**
   * Quietly does nothing when there is no current user or the client is not connected; a missing
   * extra, or a findById miss, falls back to SubscriptionReason.Unknown.
   */
  fun buyProduct(id: String) {
    val userId = AppUtils.getCurrentUserId()
    if (userId != null && canPurchase) {
      CrashReporter.log("User Tries to buy$userId")
      CrashReporter.log("Product is $id")
      subscriptionManager?.launchPurchaseFlow(
        this,
        id,
        userId,
        SubscriptionReason.findById(intent.getStringExtra("reason_id") ?: "")
          ?: SubscriptionReason.Unknown
      )
    }
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTheme(R.style.NoStatusBar)
    binding = ReactBaseBinding.inflate(
      layoutInflater
    )
    setContentView(binding.getRoot())
    binding.reactNativeBaseView.addView(reactRootView)
    reactRootView?.setBackgroundColor(Color.WHITE)
    subscriptionManager = PremiumBilling(this)
    // Only onRefreshed acts, so failed or cancelled purchases leave the offer screen open.
    subscriptionManager?.addListener(object : PremiumBilling.PurchaseListener {
      override fun onRefreshed() {
        subscriptionManager?.endConnectionIfReady()
        // purchase completed
        setResult(54323)
        // Syncs purchases with RevenueCat's shared instance after the result is set and before the
        // activity finishes.
        Purchases.sharedInstance.syncPurchases()
        finish()
      }

      override fun onFailed() {
      }

      override fun onCancelled() {
      }
    })

    // Running on the Main dispatcher means canPurchase is set on the main thread.
    CoroutineScope(Dispatchers.Main).launch {
      val success = subscriptionManager?.connectClient()
      // 0 is the billing client's OK response code
      if (success == 0) {
        canPurchase = true
      }
    }

    val bundle = Bundle()
    val params = Arguments.createMap()
    // The map is turned into a Bundle so the React screen gets prices and userId as initial props.
    params.putArray("prices", SubscriptionPriceRetriever.getCachedPrices())
    params.putString("userId", AppUtils.getCurrentUserId())
    bundle.putAll(Arguments.toBundle(params))
    reactRootView?.startReactApplication(
      instanceManager,
      "ResubscriptionOffer",
      bundle
    )
  }

  override fun onDestroy() {
    // Closes the billing connection here as well, in case onRefreshed has not already done so.
    subscriptionManager?.endConnectionIfReady()
    super.onDestroy()
  }

  override fun onResume() {
    // Tracked on every resume with the reason's id, or with Unknown's id when the extra is absent
    // or not found.
    SegmentAnalyticsScreen.ResubscriptionOffer.trackScreen(
      mapOf(
        "reason" to (SubscriptionReason.findById(
          intent.getStringExtra("reason_id") ?: ""
        )
          ?: SubscriptionReason.Unknown).id
      )
    )
    super.onResume()
  }

  companion object {
    /**
     * Only the reason id is stored; the activity resolves it again with findById.
     */
    fun createIntent(context: Context, subscriptionReason: SubscriptionReason): Intent {
      return Intent(context, ResubscriptionOfferActivity::class.java).apply {
        putExtra("reason_id", subscriptionReason.id)
      }
    }
  }
}
