/*
 * Picks which premium screen to open from the cached premium state. When the state marks the user
 * as eligible for a resubscription offer, a background coroutine checks whether the offer is
 * already known. If it is not, the coroutine refreshes subscription prices through PremiumBilling
 * and checks again. It opens ResubscriptionOfferActivity if the offer turns up, and otherwise
 * reports a severe non-fatal and falls back. Every other case opens PremiumActivity for a result
 * right away, passing the entry point, sku and JSON through unchanged.
 */
package app.lannetro

import android.app.Activity
import android.os.Bundle
import horse.schvung.equilab.models.PremiumState
import horse.schvung.equilab.models.enums.SubscriptionPriceRetriever
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.reactActivities.PremiumActivity
import horse.schvung.equilab.reactActivities.PremiumEntryPoint
import horse.schvung.equilab.reactActivities.ResubscriptionOfferActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object PremiumNavigator {
    fun launch(
        act: Activity,
        subscriptionReason: SubscriptionReason,
        entryPoint: PremiumEntryPoint? = null,
        sku: Bundle? = null,
        originalJson: Map<String, Any?>? = null,
    ) {
        val state: PremiumState? = PremiumCache.getInstance().currentPremiumState

        // A null cached state counts as not eligible, because only an explicit true takes this
        // branch.
        if(state?.isEligibleForResubscriptionOffer == true) {
            CoroutineScope(Dispatchers.Default).launch {
                if(SubscriptionPriceRetriever.hasResubscriptionOffer()) {
                    // Already cached, we can launch the activity
                    val intent = ResubscriptionOfferActivity.createIntent(act, subscriptionReason)
                    act.startActivity(intent)
                    return@launch
                }
                // Not cached yet, cache with PremiumBilling and then decide
                val premiumBilling = PremiumBilling(act)
                // The client is connected before prices are cached and closed afterwards, so the
                // second offer check below reads the freshly cached prices.
                premiumBilling.connectClient()
                premiumBilling.cacheSubscriptionPrices(act)
                premiumBilling.endConnectionIfReady()
                if(SubscriptionPriceRetriever.hasResubscriptionOffer()) {
                    val intent = ResubscriptionOfferActivity.createIntent(act, subscriptionReason)
                    act.startActivity(intent)
                    return@launch
                }
                // No offer available, show primary premium activity instead
                CrashReporter.recordSevereNonFatal(Throwable(
                    "Resubscription offer not available when it should be"))
                // This is the fallback for when even a refresh finds no offer; it opens the same
                // screen with the same request code as the non-eligible path.
                val intent = PremiumActivity.createIntent(
                    act, subscriptionReason, entryPoint, sku, originalJson)
                act.startActivityForResult(intent, 123)
            }
        }
        else {
            val intent = PremiumActivity.createIntent(
                act, subscriptionReason, entryPoint, sku, originalJson)
            act.startActivityForResult(intent, 123)
        }
    }
}
