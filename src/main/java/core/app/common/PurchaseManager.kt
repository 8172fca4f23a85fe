package core.app.common

import android.app.Activity
import app.lannetro.PremiumBilling
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Connects to billing to fill the subscription price cache, as startup does, then runs
 * onConnected on the main thread, also when the store could not be reached.
 */
class PurchaseManager(private val activity: Activity) {
    fun connect(onConnected: () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            PremiumBilling(activity).run {
                connectClient()
                cacheSubscriptionPrices(activity)
                endConnectionIfReady()
            }
            onConnected()
        }
    }
}
