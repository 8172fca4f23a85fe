// Stand-in for RevenueCat (com.revenuecat.purchases, not served; a billing service): configure keeps the
// configuration and makes the shared instance; with the Play Billing stand-in holding no purchases, a sync
// has nothing to send.
package com.revenuecat.purchases

import android.content.Context

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String, val observerMode: Boolean, val appUserID: String?) {
    class Builder(private val context: Context, private val apiKey: String) {
        private var observerMode = false
        private var appUserID: String? = null
        fun observerMode(observerMode: Boolean) = apply { this.observerMode = observerMode }
        fun appUserID(appUserID: String?) = apply { this.appUserID = appUserID }
        fun build() = PurchasesConfiguration(context, apiKey, observerMode, appUserID)
    }
}

class Purchases private constructor(val configuration: PurchasesConfiguration) {
    fun syncPurchases() {}

    companion object {
        /** Throws until configure has run, as the library does. */
        lateinit var sharedInstance: Purchases
            private set

        @JvmStatic fun configure(configuration: PurchasesConfiguration) = Purchases(configuration).also { sharedInstance = it }
    }
}
