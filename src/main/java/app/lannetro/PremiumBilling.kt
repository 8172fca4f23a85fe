/*
 * Sells and restores premium subscriptions through the Play Billing client, caches priced
 * subscription offers, and reports purchase outcomes to Firestore, analytics and registered
 * listeners. Purchase results reach purchasesUpdatedListener, which passes each purchase to
 * handlePurchase on an IO coroutine. handlePurchase stores a local premium state, saves the token
 * in the "NotVerifiedTokens" preferences, acknowledges it, then writes a validation document and
 * notifies listeners. cacheSubscriptionPrices fills the "Premium" preferences, keyed by base plan
 * id, and launchPurchaseFlow and changeSubscription read offer tokens from them, so it has to run
 * first. Callback APIs are turned into suspend functions with suspendCoroutine, and each suspend
 * function resumes from the callback it waits on.
 */
package app.lannetro

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import horse.schvung.equilab.models.PremiumState
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.SubscriptionPriceRetriever
import horse.schvung.equilab.models.enums.SubscriptionType
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.ReactCommunicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Holds one billing client, the list of purchase listeners and the verifying flag, which all
 * methods share; the client must be connected with connectClient before its queries or flows
 * return useful results.
 */
class PremiumBilling(private val context: Context) {
    /**
     * Callbacks fire from billing and Firestore callbacks: onRefreshed after a validation upload
     * succeeds, for a pending purchase, or for an OK result with no purchases; onCancelled when
     * the user cancels; onFailed for an error result that carries no purchase list.
     */
    interface PurchaseListener {
        fun onCancelled()
        fun onRefreshed()
        fun onFailed()
    }

    /**
     * When true, handlePurchase writes the PremiumState straight to androidSubscriptions with a
     * one-minute expiry instead of uploading validation data; nothing shown here sets it.
     */
    private var verifying = false
    /**
     * Product type used only by collectPurchaseTokens; the other queries set SUBS inline.
     */
    private val productType = BillingClient.ProductType.SUBS

    private var prefsName = "Premium"

    /**
     * Entry point for results of launchBillingFlow. It splits on the response code into success,
     * user cancel and every other error, and each branch reports to analytics and the listeners.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Each purchase runs handlePurchase on its own coroutine, and nothing waits for them,
            // so listeners hear about success later, from handlePurchase, not from here.
            if(purchases?.isNotEmpty() == true) {
                AnalyticsEvent.PremiumPurchaseSuccess.log()
                purchases.forEach {
                    CoroutineScope(Dispatchers.IO).launch {
                        handlePurchase(it)
                    }
                }
            } else {
                // An OK result with a null or empty list still counts as a refresh, so the UI
                // reloads its state.
                listeners.forEach { listener ->
                    listener.onRefreshed()
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            AnalyticsEvent.PremiumPurchaseCancel.log()
            listeners.forEach { listener ->
                listener.onCancelled()
            }
        } else {
            // A non-OK result with no purchase list tells listeners the purchase failed, logs the
            // code name and returns, so the error logging below is skipped.
            if(purchases == null) {
                // Premium fetch failed
                listeners.forEach { listener ->
                    listener.onFailed()
                }
                val data = Bundle()
                data.putString("Response", responseCodeToString(billingResult.responseCode))
                AnalyticsEvent.PremiumPurchaseNull.log(data)
                return@PurchasesUpdatedListener
            }
            val data = Bundle()
            if (purchases.isNotEmpty()) {
                purchases.forEach {item ->
                    val productId = item.products[0]
                    data.putString("Sku", productId)
                    data.putString("Sku", item.orderId)
                    data.putString("Sku", item.purchaseToken)
                }
            }
            // The readable code name goes into the same bundle as the purchase fields before the
            // analytics event is logged.
            data.putString("Response", responseCodeToString(billingResult.responseCode))
            // Handle any other error codes.
            AnalyticsEvent.PremiumPurchaseListenerResponseNotOk.log(data)
            // The raw number and its name are both logged before the non-fatal is recorded, so the
            // crash report shows which code it was.
            CrashReporter.log("Response code response code is ${billingResult.responseCode}")
            CrashReporter.log("Response code desc" + responseCodeToString(billingResult.responseCode))
            CrashReporter.recordNonFatal(Throwable("premium_purchase_listener_response_not_ok"))
        }

    }

    /**
     * Built after purchasesUpdatedListener because Kotlin initializes properties in declaration
     * order; declared after it, the listener would still be null here. enablePendingPurchases is
     * what lets PENDING purchases reach handlePurchase.
     */
    private var billingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build()

    /**
     * Read by callbacks only after construction, so declaring it after the client is harmless.
     */
    private val listeners = mutableListOf<PurchaseListener>()

    /**
     * Resumes with the setup response code, where OK means the client is ready. A later disconnect
     * is ignored, and this function must be called again before the client can be used.
     */
    suspend fun connectClient(): Int =
        suspendCoroutine { cont ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    cont.resume(billingResult.responseCode)
                }

                override fun onBillingServiceDisconnected() {}
            })
        }

    /**
     * Queries the subscription product, picks one offer per SubscriptionType, stores a JSON price
     * model under that type's id in the "Premium" preferences, and then sends all cached prices to
     * React Native as "productsReceived". Resumes false only when the product query fails,
     * otherwise true after every type is written.
     */
    suspend fun cacheSubscriptionPrices(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("Premium", Context.MODE_PRIVATE)
        return suspendCoroutine { cont ->
            CoroutineScope(Dispatchers.IO).launch {
                val response = queryAvailableProducts()
                if (response == null) {
                    cont.resume(false)
                    return@launch
                }
                for (product in response) {
                    // Products without subscription offers are skipped, so nothing is cached for
                    // them.
                    val details = product.subscriptionOfferDetails ?: continue
                    for (type in SubscriptionType.values()) {
                        val offerId = type.id
                        val offers = details.filter { it.basePlanId == offerId }
                        // Takes the text before the first hyphen: "annual-premium-subscription"
                        // gives "annual", so the Remote Config key read below is
                        // "annual_subscription_promo".
                        val baseName = offerId.split("-").first()
                        val promoOfferTag = "${baseName}_subscription_promo"
                        val promoOfferId = FirebaseRemoteConfig.getInstance().getString(promoOfferTag)
                        val promoOffer =
                            offers.find { t -> !t.offerId.isNullOrEmpty() && t.offerId == promoOfferId }
                        // Any offer whose id contains "free-trial" qualifies, and the first match
                        // in list order wins.
                        val freeTrialOffer =
                            offers.find { it.offerId?.contains("free-trial") == true }
                        val resubscriptionOffer =
                            if (PremiumCache.instance.getCurrentPremiumState()?.isEligibleForResubscriptionOffer == true) {
                                offers.find { it.offerId == "resubscription-offer-annual" || it.offerId == "updated-monthly-resubscription-4mo" }
                            } else {
                                null
                            }
                        // Without any special offer, fall back to the base plan offer
                        val skuDetails = promoOffer ?: resubscriptionOffer ?: freeTrialOffer
                            ?: offers.first { it.offerId.isNullOrEmpty() }
                        val pricingPhases = skuDetails.pricingPhases.pricingPhaseList
                        // A trial is only detected when there are at least two phases and the
                        // first costs 0 micros. For phases [0, 4990000], it is true, and the free
                        // phase supplies trialPeriod.
                        val containsFreeTrial =
                            pricingPhases.size > 1 && pricingPhases[0].priceAmountMicros == 0L
                        // Drops free phases. For [0, 2490000, 4990000] this gives [2490000,
                        // 4990000], so there are two paid phases and the first, 2490000, becomes
                        // the introductory price.
                        val regularPrices = pricingPhases.filter { it.priceAmountMicros != 0L }
                        // The last phase is the recurring price that is charged once any trial and
                        // intro phases end.
                        val regularPrice = pricingPhases.last()
                        val freeTrial =
                            if (containsFreeTrial) pricingPhases[0] else null
                        val introductoryPrice =
                            if (regularPrices.size > 1) regularPrices.first() else null
                        // The model holds the display price, micros, currency, base plan id and
                        // the chosen offer's token and id. launchPurchaseFlow later reads
                        // offerToken from it.
                        val finalPriceModel = org.json.JSONObject()
                        finalPriceModel.put("price", regularPrice.formattedPrice)
                        finalPriceModel.put("priceMicro", regularPrice.priceAmountMicros)
                        finalPriceModel.put("currency", regularPrice.priceCurrencyCode)
                        finalPriceModel.put("basePlanId", offerId)
                        finalPriceModel.put("offerToken", skuDetails.offerToken)
                        finalPriceModel.put("offerId", skuDetails.offerId)
                        // trialPeriod is the billing period string of the free phase, left empty
                        // when there is none.
                        finalPriceModel.put("trialPeriod", freeTrial?.billingPeriod ?: "")
                        if (introductoryPrice != null) {
                            finalPriceModel.put(
                                "introductoryPriceAmountMicros",
                                introductoryPrice.priceAmountMicros
                            )
                        }
                        // With the mock flag on, the twelve-month type shows half the regular
                        // price as intro: 59990000 micros become 29995000. The offer id is
                        // replaced but the real offerToken stays.
                        if (FeatureFlag.MOCK_BLACK_FRIDAY_OFFER.enabled() && offerId == SubscriptionType.MONTH_TWELVE.id) {
                            finalPriceModel.put(
                                "introductoryPriceAmountMicros",
                                regularPrice.priceAmountMicros / 2
                            )
                            finalPriceModel.put("offerId", "blackfriday50")
                        }
                        // The mock resubscription setting overrides the intro price and offer id
                        // for the twelve-month and one-month types only, in the same way as the
                        // mock above.
                        if (MockSettings.mockResubscriptionOffer) {
                            if (offerId == SubscriptionType.MONTH_TWELVE.id || offerId == SubscriptionType.MONTH_ONE.id) {
                                if (offerId == SubscriptionType.MONTH_TWELVE.id) {
                                    finalPriceModel.put(
                                        "introductoryPriceAmountMicros",
                                        regularPrice.priceAmountMicros / 2
                                    )
                                    finalPriceModel.put("offerId", "resubscription-offer-annual")
                                } else {
                                    finalPriceModel.put(
                                        "introductoryPriceAmountMicros",
                                        regularPrice.priceAmountMicros * 0.6
                                    )
                                    finalPriceModel.put("offerId", "updated-monthly-resubscription-4mo")
                                }
                            }
                        }
                        // The write is asynchronous; the key is the base plan id, which is the
                        // skuId that launchPurchaseFlow and changeSubscription later look up.
                        sharedPreferences.edit().putString(offerId, finalPriceModel.toString()).apply()
                    }
                }

                // A new module object wraps a fresh ReactApplicationContext, but the event is sent
                // to the host's current React context, which is null if React Native has not
                // started.
                val reactCommunicatorModule =
                    ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(context))
                val cachedPrices = SubscriptionPriceRetriever.getCachedPrices()
                val event = Arguments.createMap().apply {
                    putArray("prices", cachedPrices)
                }
                reactCommunicatorModule.sendEvent(
                    App.instance.reactNativeHost.reactInstanceManager?.currentReactContext,
                    "productsReceived",
                    event
                )

                // Resumes only after all types are written and the event is sent.
                cont.resume(true)
            }
        }
    }

    /**
     * The premium intro is offered once per user and device, to users without premium.
     */
    fun shouldShowOnboarding(): Boolean {
        val uid = AppUtils.currentUserId ?: return false
        return !AppUtils.hasPremium() && !AppUtils.hasSeenAndroidPremiumIntro(uid)
    }

    /**
     * Ending the connection frees the client; later calls need connectClient first.
     */
    fun endConnectionIfReady() {
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    /**
     * Used by recoverRecentPurchases; a failed query cannot be told apart from having no
     * subscriptions.
     */
    private suspend fun queryActivePurchases(): List<Purchase> =
        suspendCoroutine { cont ->
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            billingClient.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode == BillingResponseCode.OK) {
                    cont.resume(purchases)
                } else {
                    // Fall back to an empty list
                    cont.resume(emptyList())
                }
            }
        }

    // Always queries the shared subscription product; productId is the base plan and not used here
    private suspend fun queryProductDetails(productId: String): ProductDetails? =
        suspendCoroutine { cont ->
            val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder().setProductId("equilab_premium_subsription_v2023.update")
                    .setProductType(BillingClient.ProductType.SUBS).build()
            )
            val queryParams = QueryProductDetailsParams.newBuilder().setProductList(productList)
            // Resumes with the first product returned, or null on any error or an empty result;
            // launchPurchaseFlow and changeSubscription then return silently.
            billingClient.queryProductDetailsAsync(queryParams.build()) { result, productDetails ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK && productDetails.isNotEmpty()) {
                    cont.resume(productDetails[0])
                } else {
                    cont.resume(null)
                }
            }
        }

    /**
     * Calls the "getTokenWithLatestExpiry" callable with the token list and resumes with its
     * result map. On failure it records a non-fatal and resumes with an empty map, which makes
     * recoverRecentPurchases find no expiry and do nothing.
     */
    private suspend fun fetchTokenExpiry(map: Map<String, Any>): Map<*, *> =
        suspendCoroutine { cont ->
            FirebaseFunctions.getInstance().getHttpsCallable("getTokenWithLatestExpiry")
                .call(map)
                .addOnSuccessListener {
                    val result = it.data as HashMap<*, *>
                    cont.resume(result)
                }
                .addOnFailureListener {
                    CrashReporter.recordNonFatal(Throwable("Premium recovery callable failed"))
                    cont.resume(emptyMap<String, Any>())
                }
        }

    /**
     * Resumes with whether the purchase was already acknowledged before this call, and
     * restorePurchases builds its result from that value. Purchased but unacknowledged purchases
     * are stored, acknowledged and uploaded for validation. Pending ones only refresh listeners.
     */
    private suspend fun handlePurchase(purchase: Purchase): Boolean =
        suspendCoroutine { cont ->
            val isPremiumResolved = purchase.isAcknowledged
            // Already acknowledged purchases skip all side effects and resume true at once.
            val shouldInitiateValidation =
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged

            if (shouldInitiateValidation) {
                // The token is saved before acknowledging and removed only after a successful
                // upload, so uploadUnverifiedTokens can retry it after a failure or restart.
                val notVerifiedTokensPrefs = context.getSharedPreferences(
                    "NotVerifiedTokens",
                    Context.MODE_PRIVATE
                )
                val data: MutableMap<String, String> = HashMap()
                val userId = AppUtils.currentUserId
                val analyticsIds = DataCache.instance.userData?.analyticsIds
                val currentTime = Date()

                // While verifying, the local premium state expires one minute from now
                val expiryDate = if (verifying) Date(currentTime.time + 1000 * 60) else null

                // Arguments are positional to PremiumState; only the first product id of the
                // purchase is recorded, and the state is cached before the acknowledgement
                // completes.
                val premiumState = PremiumState(
                    true,
                    false,
                    null,
                    purchase.products[0],
                    null,
                    expiryDate,
                    null,
                    Date()
                )

                // The upload carries the token and first product id; analytics id entries are
                // merged in afterwards and would replace these two keys if they share a name.
                data["originalPurchaseToken"] = purchase.purchaseToken
                data["subscriptionId"] = purchase.products[0]
                analyticsIds?.let { data.putAll(it) }
                notVerifiedTokensPrefs.edit().putString(purchase.purchaseToken, purchase.products[0])
                    .apply()
                PremiumCache.instance.storePremiumState(premiumState)
                // Runs after the acknowledgement whatever its result; a non-OK code is only logged
                // and the upload goes ahead.
                acknowledgePurchase(purchase.purchaseToken) {
                    if (it != BillingResponseCode.OK) {
                        CrashReporter.log(responseCodeToString(it))
                        CrashReporter.recordNonFatal(Throwable("Something went wrong with ackKnowledgePurchase"))
                    }
                    if (userId == null) {
                        return@acknowledgePurchase
                    }

                    // Saves the whole PremiumState to androidSubscriptions, then refreshes
                    // listeners and forgets the token.
                    if (verifying) {
                        FirebaseFirestore.getInstance().collection("androidSubscriptions")
                            .document(userId).set(premiumState).addOnSuccessListener {
                                listeners.forEach { listener ->
                                    listener.onRefreshed()
                                }
                                notVerifiedTokensPrefs.edit().remove(purchase.purchaseToken)
                                    .apply()

                                cont.resume(isPremiumResolved)
                            }
                    } else {
                        // The feature flag sends validation documents to the test collection;
                        // restoreOnServer and uploadUnverifiedTokens use the same rule.
                        val validationsCollectionName =
                            if (FeatureFlag.NEW_BACKEND_PURCHASE.enabled()) "androidValidationsTest" else "androidValidations"

                        // A set without merge replaces the user's whole validation document with
                        // this token's data.
                        FirebaseFirestore.getInstance().collection(validationsCollectionName)
                            .document(userId)
                            .set(data)
                            .addOnSuccessListener {
                                listeners.forEach { listener ->
                                    listener.onRefreshed()
                                }
                                AnalyticsEvent.PremiumBillingFlowEnd.log()
                                notVerifiedTokensPrefs.edit().remove(purchase.purchaseToken)
                                    .apply()

                                cont.resume(isPremiumResolved)
                            }
                            .addOnFailureListener {
                                AnalyticsEvent.PremiumValidationUploadFailed.log()

                                cont.resume(isPremiumResolved)
                            }
                    }
                }
            } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                listeners.forEach { listener ->
                    listener.onRefreshed()
                }

                cont.resume(isPremiumResolved)
            } else {
                // Neither purchased nor pending: the premium state cannot be resolved here
                cont.resume(isPremiumResolved)
            }
        }

    // Uploads tokens still awaiting verification, then handles every current purchase.
    // Returns true if any of them is not yet acknowledged.
    suspend fun restorePurchases(): Boolean {
        // Starts the uploads without waiting for their Firestore writes to finish.
        uploadUnverifiedTokens()
        return suspendCoroutine { cont ->
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            billingClient.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode == BillingResponseCode.OK && purchases.isNotEmpty()) {
                    // Every purchase is handled concurrently, and awaitAll waits until each
                    // handlePurchase has resumed. Two unacknowledged purchases give [false,
                    // false], so the result is true.
                    CoroutineScope(Dispatchers.IO).launch {
                        val results = purchases.map { purchase ->
                            async { handlePurchase(purchase) }
                        }.awaitAll()
                        cont.resume(results.any { !it })
                    }
                } else {
                    // A failed query or having no subscriptions both give false.
                    cont.resume(false)
                }
            }
        }
    }

    /**
     * Logs the query outcome to analytics, then resumes true only if every returned purchase is
     * acknowledged. Since all is true for an empty list, having no purchases also gives true; a
     * failed query gives false.
     */
    suspend fun hasActivePurchases(): Boolean =
        suspendCoroutine { cont ->
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            billingClient.queryPurchasesAsync(params) { result, purchases ->
                SegmentAnalyticsEvent.PurchasesChecked.trackEvent(
                    mapOf(
                        "response code" to result.responseCode,
                        "debug message" to result.debugMessage,
                        "purchases" to purchases,
                        "source" to "queryPurchasesAsync"
                    )
                )
                if (result.responseCode == BillingResponseCode.OK) {
                    cont.resume(purchases.all { it.isAcknowledged })
                } else {
                    cont.resume(false)
                }
            }
        }

    /**
     * skuId is a base plan id and must already be cached by cacheSubscriptionPrices. Without
     * product details or a cached entry, the coroutine returns without feedback.
     */
    fun launchPurchaseFlow(
        activity: Activity,
        skuId: String,
        userId: String,
        reason: SubscriptionReason
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val skuDetails = queryProductDetails(skuId) ?: return@launch

            val prefs = App.instance.getSharedPreferences("Premium", Context.MODE_PRIVATE)
            val offer = prefs.getString(skuId, null) ?: return@launch

            // The cached offer token wins; the product details lookup by base plan id only runs if
            // that value is null.
            var offerToken: String? = JSONObject(offer).getString("offerToken")
            if (offerToken == null) {
                offerToken = skuDetails.subscriptionOfferDetails?.find { details ->
                    details.basePlanId == skuId
                }?.offerToken

                if (offerToken == null) {
                    CrashReporter.recordError(Throwable("purchase failed due, missing offerToken"))
                    return@launch
                }
            }

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setOfferToken(offerToken)
                            .setProductDetails(skuDetails).build()
                    )
                )
                .build()

            // This call only shows the payment sheet; the purchase result arrives later in
            // purchasesUpdatedListener.
            val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
            val responseCode = billingResult.responseCode

            if (responseCode == BillingResponseCode.OK) {
                var subscriptionType: String? = null
                // Maps the three known base plan ids to analytics labels; any other id sends a
                // null subscription_type.
                when (skuId) {
                    "annual-premium-subscription" -> {
                        subscriptionType = "Yearly"
                    }
                    "monthly-premium-subscription" -> {
                        subscriptionType = "Monthly"
                    }
                    "6month-premium-subscription" -> {
                        subscriptionType = "6 Month"
                    }
                }
                SegmentAnalyticsEvent.SubscriptionPaymentSheetOpened.trackEvent(
                    mapOf(
                        "payment_sheet_shown" to "google",
                        "subscription_type" to subscriptionType,
                        "reason" to reason.id
                    )
                )
            }

            responseCodeToString(responseCode)
            CrashReporter.log("Response code is $responseCode")

            // Logged whatever the response code was, once product details and a cached offer were
            // found.
            val data = Bundle()
            data.putString("skuId", skuId)
            AnalyticsEvent.PremiumBillingFlowStarted.log(data)
        }
    }

    /**
     * A build flag chooses which subscription product id is queried. Resumes with the product list
     * on OK, or null otherwise.
     */
    private suspend fun queryAvailableProducts() =
        suspendCoroutine<List<ProductDetails>?> { cont ->
            val skus: MutableList<String> = ArrayList()

            if (BuildFlags.useUpdatedSubscriptionProduct()) {
                skus.add("equilab_premium_subsription_v2023.update")
            } else {
                skus.add("equilab_subscription")
            }

            val products = mutableListOf<QueryProductDetailsParams.Product>()
            for (sku in skus) {
                products.add(
                    QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                        .setProductType(BillingClient.ProductType.SUBS).build()
                )
            }

            val productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
                products
            )
            billingClient.queryProductDetailsAsync(productDetailsParams.build()) { result, ret ->
                when (result.responseCode) {
                    // Unavailable, disconnected and generic errors return null quietly; any other
                    // code below is also logged and recorded as a non-fatal before returning null.
                    BillingClient.BillingResponseCode.OK -> cont.resume(ret)
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> cont.resume(null)
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> cont.resume(null)
                    BillingClient.BillingResponseCode.ERROR -> cont.resume(null)
                    else -> {
                        // Handle any other error codes.
                        val data = Bundle()
                        data.putString("Response", responseCodeToString(result.responseCode))
                        AnalyticsEvent.PremiumQueryPurchaseNotOk.log(data)
                        CrashReporter.log("premium_query_purchase_not_ok response ${responseCodeToString(result.responseCode)}")
                        CrashReporter.log("premium_query_purchase debug message: ${result.debugMessage}")
                        CrashReporter.recordNonFatal(Throwable("premium_query_purchase_not_ok"))
                        cont.resume(null)
                    }
                }
            }
        }

    /**
     * Merges the token and subscription id into the user's validation document, keeping its other
     * fields. Listeners refresh and a restore event is tracked only after the write succeeds;
     * without a signed-in user it records an error and stops.
     */
    fun restoreOnServer(originalPurchaseToken: String, subscriptionId: String) {
        val userId = AppUtils.currentUserId
        if (userId == null) {
            CrashReporter.recordError(
                Throwable("Missing user id when recovering premium")
            )
            return
        }
        val data = mapOf(
            "originalPurchaseToken" to originalPurchaseToken,
            "subscriptionId" to subscriptionId
        )

        val validationsCollectionName =
            if (FeatureFlag.NEW_BACKEND_PURCHASE.enabled()) "androidValidationsTest" else "androidValidations"

        FirebaseFirestore.getInstance().collection(validationsCollectionName).document(userId).set(
            data, SetOptions.merge()
        )
            .addOnSuccessListener {
                listeners.forEach { listener ->
                    listener.onRefreshed()
                }

                SegmentAnalyticsEvent.PremiumRestored.trackEvent(
                    mapOf("userId" to userId)
                )
            }
            .addOnFailureListener {
                CrashReporter.recordNonFatal(Throwable("Premium validation upload failed"))
            }
    }

    suspend fun recoverRecentPurchases() {
        // Cutoff is fifteen minutes before now: at 1_000_000_000 ms it is 999_100_000, and the
        // filter keeps only purchases made before that time.
        val timeFifteenMinutesAgo = (System.currentTimeMillis() - 1000 * 60 * 15)
        val recentPurchases =
            queryActivePurchases().filter { it.purchaseTime < timeFifteenMinutesAgo }
        if (recentPurchases.isEmpty()) {
            return
        }

        // Each purchase sends its token, first product id and auto-renew flag to the callable.
        val list = recentPurchases.map {
            mapOf(
                "purchaseToken" to it.purchaseToken,
                "subscriptionId" to it.products[0],
                "isAutoRenewing" to it.isAutoRenewing
            )
        }
        val data = mapOf("tokens" to list)
        val result = fetchTokenExpiry(data)
        // The safe cast gives null when the callable returns no Long expiry, and then nothing is
        // restored.
        val expiryTimeMillis = result["expiryTimeMillis"] as? Long

        // Only an expiry still in the future triggers restoreOnServer, with the token and
        // subscription id the callable chose.
        if (expiryTimeMillis != null && expiryTimeMillis > System.currentTimeMillis()) {
            val purchaseToken = result["purchaseToken"] as? String
            val subscriptionId = result["subscriptionId"] as? String

            if (purchaseToken != null && subscriptionId != null) {
                restoreOnServer(purchaseToken, subscriptionId)
            }
        }
    }

    /**
     * Loads product details, then the user's androidSubscriptions document; the flow launches only
     * if that document exists with an originalPurchaseToken and a cached offer for newSkuId is
     * present. Every missing piece ends it quietly.
     */
    fun changeSubscription(activity: Activity, newSkuId: String, userId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val productDetails = queryProductDetails(newSkuId) ?: return@launch

            FirebaseFirestore.getInstance().collection("androidSubscriptions").document(userId).get().addOnSuccessListener {
                val token = it?.data?.get("originalPurchaseToken") as String?
                if (!it.exists() || token == null) {
                    return@addOnSuccessListener
                }

                val prefs = App.instance.getSharedPreferences("Premium", Context.MODE_PRIVATE)
                val offer = prefs.getString(newSkuId, null) ?: return@addOnSuccessListener

                // Same offer token lookup as launchPurchaseFlow: the cached value first, then the
                // base plan's offer from product details.
                var offerToken: String? = JSONObject(offer).getString("offerToken")
                if (offerToken == null) {
                    offerToken = productDetails.subscriptionOfferDetails?.find { new ->
                        new.basePlanId == newSkuId
                    }?.offerToken

                    if (offerToken == null) {
                        CrashReporter.recordError(Throwable("failed to change subscription, missing offertoken"))
                        return@addOnSuccessListener
                    }
                }

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setOfferToken(offerToken)
                                .setProductDetails(productDetails).build()
                        )
                    ).build()

                // As with launchPurchaseFlow, the outcome is delivered to
                // purchasesUpdatedListener.
                val result = billingClient.launchBillingFlow(activity, billingFlowParams)

                responseCodeToString(result.responseCode)
                CrashReporter.log("Response code is ${result.responseCode}")
            }
                .addOnFailureListener {
                        e ->
                    CrashReporter.log("Coundn't fetch user subscription plan: " + e.localizedMessage);
                    CrashReporter.recordNonFatal(Throwable("Couldn't fetch user subscription plan", e));
                }

        }
    }

    /**
     * Uploads every saved token with its subscription id to the user's validation document,
     * merging fields. Nothing is sent while no user is signed in, so tokens wait for a later call.
     */
    fun uploadUnverifiedTokens() {
        val userId = AppUtils.currentUserId
        val notVerifiedTokensPrefs = context.getSharedPreferences(
            "NotVerifiedTokens",
            Context.MODE_PRIVATE
        )
        for (token in notVerifiedTokensPrefs.all.keys) {
            if (userId != null) {
                val data: MutableMap<String, String?> = HashMap()
                data["originalPurchaseToken"] = token

                data["subscriptionId"] = notVerifiedTokensPrefs.getString(token, null)

                val validationsCollectionName =
                    if (FeatureFlag.NEW_BACKEND_PURCHASE.enabled()) "androidValidationsTest" else "androidValidations"

                FirebaseFirestore.getInstance().collection(validationsCollectionName)
                    .document(userId)
                    .set(data, SetOptions.merge())
                    .addOnSuccessListener {
                        // A token is forgotten only after its write succeeds, so failed writes are
                        // retried the next time this runs.
                        notVerifiedTokensPrefs.edit().remove(token)
                            .apply()
                    }
                // Logged for each token when its upload starts, before the write result is known.
                AnalyticsEvent.PremiumUploadingNotVerifiedToken.log()
            }
        }
    }

    /**
     * Passes only the response code to the callback; handlePurchase decides what a non-OK code
     * means.
     */
    private fun acknowledgePurchase(purchaseToken: String, callback: (Int) -> Unit) {
        val ackPurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();

        billingClient.acknowledgePurchase(ackPurchaseParams) { result ->
            callback(result.responseCode)
        }
    }

    /**
     * Listeners are kept in a plain list, so adding one twice makes it receive every callback
     * twice.
     */
    fun addListener(listener: PurchaseListener) {
        listeners.add(listener)
    }

    /**
     * Consumes the token of every current purchase returned by the query; each consume runs
     * asynchronously and reports to onConsumeResult.
     */
    fun consumePendingTokens() {
        collectPurchaseTokens { tokens ->
            for (token in tokens) {
                consumePurchase(token)
            }
        }
    }

    private fun consumePurchase(token: String) {
        val consumeParams = ConsumeParams.newBuilder()
        consumeParams.setPurchaseToken(token)
        // The method reference matches the consume callback's (BillingResult, String) parameters.
        billingClient.consumeAsync(consumeParams.build(), this::onConsumeResult)
    }

    private fun onConsumeResult(responseCode: BillingResult, token: String) {
        "Consume purchase, ResponceCode: ${responseCodeToString(responseCode.responseCode)}"
        "Consume purchase, TOKEN: $token"
    }

    // Passes the tokens of all current purchases, or an empty list if the query fails
    private fun collectPurchaseTokens(callback: (ArrayList<String>) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            val tokens = ArrayList<String>()
            // A non-OK query still calls the callback, with an empty list, so callers get exactly
            // one call.
            if (result.responseCode == BillingResponseCode.OK) {
                for (purchase in purchases) {
                    tokens.add(purchase.purchaseToken)
                }
            }
            callback(tokens)
        }
    }


    /**
     * Gives readable names for logs and analytics; any code not listed here comes back as
     * "unknown".
     */
    private fun responseCodeToString(responseCode: Int): String {
        var ret: String
        when (responseCode) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> ret = "BILLING_UNAVAILABLE"
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> ret = "DEVELOPER_ERROR"
            BillingClient.BillingResponseCode.ERROR -> ret = "ERROR"
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> ret = "FEATURE_NOT_SUPPORTED"
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> ret = "ITEM_ALREADY_OWNED"
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> ret = "ITEM_NOT_OWNED"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> ret = "ITEM_UNAVAILABLE"
            BillingClient.BillingResponseCode.OK -> ret = "OK"
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> ret = "SERVICE_DISCONNECTED"
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> ret = "SERVICE_UNAVAILABLE"
            BillingClient.BillingResponseCode.USER_CANCELED -> ret = "USER_CANCELED"
            else -> ret = "unknown"
        }
        return ret
    }
}
