/*
 * Turns the per-plan price details stored as JSON strings in the "Premium" shared preferences,
 * keyed by each SubscriptionType id, into React Native arrays of maps. Each map holds formatted
 * total and monthly prices, trial days, any introductory discount and the saving against the
 * monthly plan. getPrices serves these cached entries when there are any. Otherwise it runs a
 * PremiumBilling client through connect, cache and end-connection on the main dispatcher, then
 * reads the cache again. The offer checks read the same cache.
 */
package horse.schvung.equilab.models.enums

import android.content.Context
import android.icu.math.BigDecimal
import android.icu.text.NumberFormat
import android.icu.util.Currency
import app.lannetro.PremiumBilling
import app.lannetro.optStringOrNull
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.PremiumCache
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.Period
import org.json.JSONObject

object SubscriptionPriceRetriever {
    /**
     * Formats with the default locale's currency style and the given ISO currency code, rounding
     * toward positive infinity so a price is never shown lower than it is, e.g. 9.99916 becomes
     * 10.00 at two digits.
     */
    private fun formatPrice(price: Double, currencyCode: String): String {
        val formatter =
                NumberFormat.getCurrencyInstance().apply {
                    maximumFractionDigits = 2
                    currency = Currency.getInstance(currencyCode)
                    roundingMode = BigDecimal.ROUND_CEILING
                }

        return formatter.format(price)
    }

    /**
     * price is in micros. It is compared with the stored monthly plan's priceMicro times duration:
     * a monthly 10,000,000 and an annual 96,000,000 over 12 give 100 - 9,600,000,000 / 120,000,000
     * = 20. The monthly plan itself gives 0, as does a missing monthly entry.
     */
    private fun calculateDiscountToMonthly(price: Double, duration: Int): Int {
        val prefs = App.context.getSharedPreferences("Premium", Context.MODE_PRIVATE)
        val monthlyPriceDetailString = prefs.getString(SubscriptionType.MONTH_ONE.id, null)

        if (monthlyPriceDetailString != null) {
            val monthlyPriceDetail = JSONObject(monthlyPriceDetailString)
            val durationPrice = monthlyPriceDetail.getLong("priceMicro").toDouble() * duration

            return Math.round(100.0 - (100.0 * price) / durationPrice).toInt()
        }

        return 0
    }

    /**
     * Plans with no stored JSON, or whose optStringOrNull gives null for offerId, are skipped, so
     * there is at most one id per plan.
     */
    private fun getCachedOfferIds(): List<String> {
        val prefs = App.context.getSharedPreferences("Premium", Context.MODE_PRIVATE)
        return SubscriptionType.entries.mapNotNull { type ->
            val priceDetailString = prefs.getString(type.id, null)
            priceDetailString?.let { JSONObject(it).optStringOrNull("offerId") }
        }
    }

    /**
     * Entries follow SubscriptionType.entries order, and plans with nothing stored are left out. A
     * stored entry without priceMicro, currency or trialPeriod makes org.json throw a
     * JSONException.
     */
    fun getCachedPrices(): WritableArray {
        val priceDetailMapList = arrayListOf<WritableMap>()
        val prefs = App.context.getSharedPreferences("Premium", Context.MODE_PRIVATE)

        if (prefs.all.keys.isEmpty()) {
            return Arguments.createArray()
        }

        for (type in SubscriptionType.entries) {
            val priceDetailString = prefs.getString(type.id, null)

            priceDetailString?.let {
                val priceDetail = Arguments.createMap()
                val priceDetailObject = JSONObject(priceDetailString)
                val fullPriceMicro = priceDetailObject.getLong("priceMicro")
                val currencyCode = priceDetailObject.getString("currency")
                val trialPeriod = priceDetailObject.getString("trialPeriod")
                val offerId = priceDetailObject.optStringOrNull("offerId")
                val discountMicro =
                        if (priceDetailObject.has("introductoryPriceAmountMicros")) {
                            priceDetailObject.getLong("introductoryPriceAmountMicros")
                        } else {
                            null
                        }

                val premiumState = PremiumCache.instance.getCurrentPremiumState()
                // Trial days are added only for a non-empty ISO-8601 period when no premium state
                // is cached or the user is still eligible; "P1W" gives 7.
                if (trialPeriod.isNotEmpty() &&
                                (premiumState == null || premiumState.eligibleForTrial)
                )
                        priceDetail.putInt("trialDays", Period.parse(trialPeriod).toStandardDays().days)

                if (discountMicro != null) {
                    val monthlyDiscountPrice =
                            formatPrice(discountMicro / 1000000.0 / type.duration, currencyCode)
                    val totalDiscountPrice = formatPrice(discountMicro / 1000000.0, currencyCode)

                    val discount = Arguments.createMap()
                    // Percent off the full price, computed in Float: an introductory 3,000,000
                    // against a full 12,000,000 gives 100 - 25 = 75.
                    discount.putInt(
                            "percentage",
                            100 - (discountMicro * 100.0f / fullPriceMicro).roundToInt()
                    )
                    discount.putString("price", totalDiscountPrice)
                    discount.putString("monthlyPrice", monthlyDiscountPrice)
                    priceDetail.putMap("discount", discount)
                }

                // Micros to currency units: 119,990,000 becomes 119.99, and the monthly figure is
                // 119.99 / 12 = 9.99916, shown rounded up.
                val totalPrice = fullPriceMicro.toDouble() / 1000000.0
                val monthlyPrice = formatPrice(totalPrice / type.duration, currencyCode)
                val formattedTotalPrice = formatPrice(totalPrice, currencyCode)

                priceDetail.putString("id", type.id)
                priceDetail.putString("totalPrice", formattedTotalPrice)
                priceDetail.putString("monthlyPrice", monthlyPrice)
                priceDetail.putString("offerId", offerId)
                priceDetail.putInt("duration", type.duration)
                priceDetail.putInt(
                        "discountToMonthly",
                        calculateDiscountToMonthly(fullPriceMicro.toDouble(), type.duration)
                )

                priceDetailMapList.add(priceDetail)
            }
        }

        val priceDetails = Arguments.createArray()
        priceDetailMapList.forEach { priceDetails.pushMap(it) }

        return priceDetails
    }

    /**
     * suspendCoroutine resumes once on each path. The fallback runs in a new main-thread scope
     * that is not tied to the caller, and it can still return an empty array if nothing gets
     * cached.
     */
    suspend fun getPrices(context: Context): WritableArray =
            suspendCoroutine { continuation ->
                val cachedPrices = getCachedPrices()
                if (cachedPrices.size() > 0) {
                    continuation.resume(cachedPrices)
                } else {
                    val premiumManager = PremiumBilling(context)
                    CoroutineScope(Dispatchers.Main).launch {
                        premiumManager.connectClient()
                        premiumManager.cacheSubscriptionPrices(context)
                        premiumManager.endConnectionIfReady()

                        continuation.resume(getCachedPrices())
                    }
                }
            }

    /**
     * Returns true if at least one cached offer id is not listed in
     * [ANDROID_NON_OCCASIONAL_OFFER_IDS], i.e. an occasional/promotional offer is present.
     */
    fun hasOccasionalOffer(): Boolean {
        val offerIds =
                getCachedPrices().toArrayList().map { (it as? WritableMap)?.getString("offerId") }

        // Only offers with a non-empty id are considered.
        val version1OfferIds = offerIds.filterNotNull().filter { it.isNotEmpty() }
        if (version1OfferIds.isEmpty()) return false

        return version1OfferIds.any { it !in ANDROID_NON_OCCASIONAL_OFFER_IDS }
    }

    /** Returns true when one of the cached offer ids is a resubscription offer. */
    fun hasResubscriptionOffer(): Boolean =
            getCachedOfferIds().any {
                // Both ids also appear in ANDROID_NON_OCCASIONAL_OFFER_IDS, so a resubscription
                // offer does not count as an occasional one.
                it == "resubscription-offer-annual" ||
                        it == "updated-monthly-resubscription-4mo"
            }
}
