/*
 * Keeps the user's premium status in sync across three places: a callable cloud function, a JSON
 * copy in the "localData" shared preferences, and a "hasPremium" flag on the user's Firestore
 * document. updateCache drives the flow. It fetches the server state and compares it with what
 * getCurrentPremiumState returns. It then persists the result with storePremiumState and reports
 * it to analytics. While the dev menu is enabled, a developer-forced state overrides the stored
 * copy on reads.
 */
package horse.schvung.equilab.network

import android.content.Context
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import horse.schvung.equilab.models.Premium
import horse.schvung.equilab.models.PremiumState
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsManager
import java.io.NotSerializableException
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter

class PremiumCache {
    /**
     * Set to true by updateCache when the cached state had premium and the server state does not;
     * nothing in this class resets it.
     */
    var premiumLost: Boolean = false
    /**
     * Used by storePremiumState to encode; ignoreUnknownKeys only affects decoding.
     */
    val json = Json {
        ignoreUnknownKeys = true
    }

    companion object {
        /**
         * Returns the instance held by the App object, so every caller shares one premiumLost
         * flag.
         */
        fun getInstance(): PremiumCache {
            return App.getInstance().premiumCache
        }
        /**
         * Renamed on the JVM because the default getter name, getInstance, would clash with the
         * function above.
         */
        @get:JvmName("instanceValue")
        val instance: PremiumCache get() = getInstance()
        fun instance(): PremiumCache = getInstance()
    }

    /**
     * Wraps the callback-based callable in a suspend call. On success the returned map becomes a
     * PremiumState. On failure a non-fatal error is recorded and null is returned so callers can
     * bail out.
     */
    suspend fun fetchPremiumState(): PremiumState? = suspendCoroutine { cont ->
        val functions: FirebaseFunctions = FirebaseFunctions.getInstance()
        functions.getHttpsCallable("getPremiumState").call().addOnSuccessListener{ functionRes ->
            val res = functionRes.data as HashMap<*, *>
            cont.resume(PremiumState(res))
        }.addOnFailureListener {
            CrashReporter.recordNonFatal(
                Throwable(
                    "Failed to get current premiumState",
                    it
                )
            )
            cont.resume(null)
        }
    }

    /**
     * Tries the current PremiumState JSON first. If that throws, it retries the older Premium
     * shape and builds a PremiumState, deriving the active flag with isPremiumActive. Returns null
     * when nothing is stored or neither format parses.
     */
    fun readStoredPremium(): PremiumState? {
        val premiumString = App.getInstance()
            .getSharedPreferences("localData", Context.MODE_PRIVATE)
            .getString("premiumData", null)
        if (premiumString != null) {
            try {
                return Json.decodeFromString(
                    PremiumState.serializer(),
                    premiumString
                )
            } catch (e: Exception) {
                CrashReporter.log("Failed to parse premium string the new way")
                try {
                    val oldPremium =
                        Json.decodeFromString(
                            Premium.serializer(),
                            premiumString
                        )
                    return PremiumState(
                        isPremiumActive(oldPremium),
                        oldPremium.expirationDate?.toDate() == null,
                        subscriptionId = oldPremium.subscriptionId,
                        expirationDate = oldPremium.expirationDate?.toDate()
                    )
                } catch (e: Exception) {
                    CrashReporter.recordNonFatal(
                        Throwable("Failed to parse the old premium", e),
                        mapOf("Old premium string" to premiumString)
                    )
                }
            }
        }
        return null
    }

    /**
     * Renamed on the JVM because the default getter name would clash with getCurrentPremiumState
     * below.
     */
    @get:JvmName("currentPremiumStateValue")
    val currentPremiumState: PremiumState? get() = getCurrentPremiumState()

    /**
     * The forced dev state wins only when it is set and the dev menu is enabled.
     */
    fun getCurrentPremiumState(): PremiumState? {
        val appPrefs = AppPrefs.instance
        if (appPrefs.devForcePremiumState != null) {
            if (appPrefs.showDevMenu) {
                return appPrefs.devForcePremiumState
            }
        }
        return readStoredPremium()
    }

    /**
     * With an expiration date of yesterday, status "SUBSCRIPTION_IN_GRACE_PERIOD" gives true and
     * status "EXPIRED" gives false.
     */
    fun isPremiumActive(premium: Premium): Boolean {
        val expDate = premium.expirationDate?.toDate()?.time
        // If we have expiration date and it's valid, we have premium
        // OR we have expiration date but we are in grace period
        if (expDate != null) {
            return Date().time < expDate || premium.status == "SUBSCRIPTION_IN_GRACE_PERIOD" || premium.status == "verifying" || premium.status == "PREMIUM_AMBASSADOR"
                // If we don't have an expiration date and we have the status "verifying", we have premium
        } else if (premium.status == "verifying") {
            return true
        }
        // If we have the status "PREMIUM_AMBASSADOR", we have premium
        else if (premium.status == "PREMIUM_AMBASSADOR") {
            return true
        }
        return false
    }

    fun trackPremiumState(premiumState: PremiumState) {
        SegmentAnalyticsManager.groupTraits(
            SegmentAnalyticsManager.buildPremiumTraits(
                premiumState
            )
        )
    }

    /**
     * A null state changes nothing. The preference write uses apply and lands asynchronously. The
     * Firestore merge only touches hasPremium and is skipped when getCurrentUserId returns null.
     */
    fun storePremiumState(premiumData: PremiumState?) {
        val sharedPref =
            App.getInstance().getSharedPreferences("localData", Context.MODE_PRIVATE)
        if(premiumData != null) {
            try {
                val encodedPremium = json.encodeToString(
                    PremiumState.serializer(), premiumData!!
                )
                //saving to shared preferences
                sharedPref.edit().putString("premiumData", encodedPremium).apply()

                AppUtils.getCurrentUserId()?.let {
                    //saving to firestore
                    UserData.documentRef(it)
                        .set(mapOf("hasPremium" to premiumData!!.hasPremium), SetOptions.merge())
                }
            } catch (e: NotSerializableException) {
                e.printStackTrace()
            }
        }
    }

    suspend fun updateCache(force: Boolean = false) {
        // Without force, a developer-forced state is stored as-is and no network call is made.
        AppPrefs.instance.devForcePremiumState?.let {
            if (!force) {
                storePremiumState(it)
                return
            }
        }
        // A failed fetch returns here and leaves the cache unchanged.
        val serverPremium = withContext(Dispatchers.IO) {
            fetchPremiumState()
        } ?: return
        val currentPremiumState = getCurrentPremiumState()

        val userPropertiesWeCareAbout = listOf("Ambassador", "Free-premium", "Special-free-premium", "Premium-stable")
        // True when the server property is in the list, the cached property is, or the server
        // state has an expiration date. Server "Ambassador" gives true; an unlisted property with
        // no cached match and no expiration gives false.
        val logUserProperty = !(!userPropertiesWeCareAbout.contains(serverPremium.userProperty) &&
                (currentPremiumState == null || !userPropertiesWeCareAbout.contains(currentPremiumState.userProperty)) && serverPremium.expirationDate == null)

        // With no cached state, the server state is always stored.
        if (currentPremiumState != null && !logUserProperty) {
            return
        }
        if (currentPremiumState?.hasPremium == true && !serverPremium.hasPremium) {
            premiumLost = true
        }
        UserPropertiesManager.UserProperty.PremiumStatus.log(serverPremium.userProperty)
        storePremiumState(serverPremium)
        // Reads back after storing and tracks only when the read-back differs, for example when a
        // forced dev state is returned instead.
        if (getCurrentPremiumState() != serverPremium) {
            trackPremiumState(serverPremium)
        }
    }
}
