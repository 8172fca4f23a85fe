/*
 * Writes metadata about the signed-in user into that user's Firestore document, always with merge
 * writes so that fields not listed are left untouched. perform runs fixUserInfo first, which
 * collects analytics IDs, timestamps and locale defaults into one map, writes it, and then writes
 * device info as a second write. After that, perform stores the messaging token. updateAppOpen and
 * updateUserLocation are separate entry points: one counts the distinct days on which the app was
 * opened, the other stores a reverse-geocoded address. Several steps also set fields on the
 * UserData passed in, so the local object matches what was sent.
 */
package horse.schvung.equilab.models

import android.content.pm.PackageManager
import android.content.res.Resources
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import androidx.core.os.ConfigurationCompat
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.UserPropertiesManager
import java.io.IOException
import java.util.Locale
import org.joda.time.DateTime
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter

class UserUpdater {

    /**
     * Adds analyticsIds and updatedAt both to the pending map and to the local user. If the ID
     * lookup throws, analyticsIds is left out, but updatedAt is still set. Only the two Play
     * Services exceptions are reported; an IOException is dropped silently.
     */
    private fun fixCreatedIdEtc(
        updateMap: MutableMap<String, Any?>,
        user: UserData
    ) {
        try {
            val adInfo =
                AdvertisingIdClient.getAdvertisingIdInfo(App.context)
            val appsFlyerUID = AppsFlyerLib.getInstance()
                .getAppsFlyerUID(App.context)
            val analyticsIds = HashMap<String, String>()
            // Each ID is added only when it is non-null, so an empty map can still be put into the
            // update.
            if (adInfo.id != null) {
                analyticsIds["advertisingId"] = adInfo.id!!
            }
            appsFlyerUID?.let { analyticsIds["appFlyerId"] = it }
            updateMap["analyticsIds"] = analyticsIds
            user.analyticsIds = analyticsIds
        } catch (e: GooglePlayServicesNotAvailableException) {
            CrashReporter.recordNonFatal(Throwable("Could not retrieve adId or AppflyerId"))
        } catch (e: GooglePlayServicesRepairableException) {
            CrashReporter.recordNonFatal(Throwable("Could not retrieve adId or AppflyerId"))
        } catch (e: IOException) {
        }

        // Timestamp.now() is called separately for the map and for the user, so the two values can
        // differ slightly.
        updateMap["updatedAt"] = Timestamp.now()
        user.updatedAt = Timestamp.now()
    }

    private fun fixUserInfo(user: UserData) {
        // With no signed-in user nothing is written, and the extra-info write is skipped as well.
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        val updateMap = HashMap<String, Any?>()

        // Both helpers fill the same map before the single merge write below, so their order only
        // matters when they set the same key.
        fixCreatedIdEtc(updateMap, user)
        fixUserInfoWithLocale(updateMap, user)

        val uid = currentUser.uid
        UserData.documentRef(uid).set(updateMap, SetOptions.merge())

        // This is a second, independent write that is not awaited.
        updateUserExtraInfo()
    }

    /**
     * Sets regionCode and language only when the user has none, so stored values are never
     * overwritten. lastSeenAt is refreshed on every call.
     */
    private fun fixUserInfoWithLocale(updateMap: MutableMap<String, Any?>, user: UserData) {
        val currentUser = FirebaseAuth.getInstance().currentUser
        val locales =
            ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        currentUser ?: return
        if (user.regionCode == null) {
            // Uses the country of the first system locale, not of the app's own configuration.
            updateMap["regionCode"] = locales[0]?.country ?: ""
        }
        if (user.language == null) {
            updateMap["language"] = AppUtils.getLanguageCode()
        }
        updateMap["lastSeenAt"] = Timestamp.now()
    }

    private fun updateCurrentUsersFcmToken() {
        val currentUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
        val uid = currentUser?.uid

        // A missing or empty uid is reported as non-fatal and the token step stops.
        if (uid == null || uid == "") {
            CrashReporter.recordNonFatal(Throwable("Missing user id in UserUpdater"))
            return
        }

        // The token arrives asynchronously; no failure listener is attached, so a failed fetch
        // writes nothing.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token != null) {
                // With the flag on, the token becomes a key under fcmTokens, so a merge keeps
                // tokens already stored there; with it off, the single fcmToken field is replaced.
                if (FeatureFlag.NEW_FCM_TOKEN_SYSTEM.enabled()) {
                    UserData.documentRef(uid)
                        .set(mapOf("fcmTokens" to mapOf(token to mapOf("platform" to "android"))), SetOptions.merge())
                } else {
                    val updateMap = HashMap<String, Any?>()
                    updateMap["fcmToken"] = token
                    UserData.documentRef(uid).set(updateMap, SetOptions.merge())
                }
                // The token is cached once the write is issued, not once the write is confirmed.
                AppPrefs.fcmToken = token
            }
        }
    }

    /**
     * Skipped when there is no cached user data.
     */
    private fun updateUserExtraInfo() {
        if (DataCache.getInstance().userData == null) {
            return
        }
        val updateMap = HashMap<String, Any?>()
        // The increment is applied on the server, so concurrent opens add up instead of
        // overwriting each other.
        updateMap["appOpenCount"] = FieldValue.increment(1L)
        try {
            updateMap["model"] = Build.MODEL
            updateMap["system"] = Build.VERSION.SDK_INT
            updateMap["lastSeenAppVersion"] = "9.241016.14637"
            updateMap["lastSeenBuildNumber"] = 14637
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        val extraInfoMap = HashMap<String, Any?>()
        // Device fields are nested under _info, next to lastPlatform at the top level.
        extraInfoMap["_info"] = updateMap
        extraInfoMap["lastPlatform"] = "android"
        val userId = AppUtils.getCurrentUserId()
        if (userId != null) {
            UserData.documentRef(userId).set(extraInfoMap, SetOptions.merge())
        }
    }

    fun perform(user: UserData) {
        fixUserInfo(user)
        updateCurrentUsersFcmToken()
    }

    /**
     * Counts distinct days with an app open. For example, lastSeenAt on the 40th day of the year,
     * openDayCount 4 and an open on the 41st day gives 5, which is logged and written. A second
     * open on the same day writes only lastSeenAt.
     */
    suspend fun updateAppOpen() {
        val userId = AppUtils.getCurrentUserId() ?: return
        var newOpenDayCount: Int? = null

        DataCache.getInstance().userData?.let { currentUserData ->
            val lastSeenAt = DateTime(currentUserData.lastSeenAt.toDate())
            val currentDate = DateTime()
            // Only the day of the year is compared, not the year.
            if (lastSeenAt.dayOfYear != currentDate.dayOfYear) {
                newOpenDayCount = (currentUserData.openDayCount ?: 0) + 1
                UserPropertiesManager.UserProperty.DayOpenCount.log(newOpenDayCount!!)
                val openDayOpenBundle = Bundle()
                openDayOpenBundle.putInt("open_day_count", newOpenDayCount!!)
                AnalyticsEvent.dayOpen.log(openDayOpenBundle)
            }
        }

        val updateMap: MutableMap<String, Any> = mutableMapOf("lastSeenAt" to Timestamp.now())
        newOpenDayCount?.let {
            updateMap["openDayCount"] = it
        }

        // Addresses the document through the users collection directly, and reports a failure as
        // non-fatal.
        FirebaseFirestore.getInstance().collection("users").document(userId).set(updateMap, SetOptions.merge()).addOnFailureListener {
            CrashReporter.recordNonFatal(Throwable("Failed to update user on app forground", it))
        }
    }

    /**
     * Runs a synchronous Geocoder lookup with place names in the UK locale and uses only the first
     * result. When there is no result, neither the user nor the document changes. Otherwise the
     * five fields are set on userData, and the same values are then merged into the document.
     */
    fun updateUserLocation(
        userData: UserData,
        location: Location
    ) {
        try {
            val gcd = Geocoder(App.context, Locale.UK)
            val addresses = gcd.getFromLocation(location.latitude, location.longitude, 1)
            val address = addresses?.firstOrNull()

            if (address != null) {
                userData.country = address.countryName
                userData.countryCode = address.countryCode
                userData.city = address.locality
                userData.county = address.subAdminArea
                userData.state = address.adminArea

                val map = HashMap<String, Any?>()
                map["city"] = userData.city
                map["county"] = userData.county
                map["state"] = userData.state
                map["country"] = userData.country
                map["countryCode"] = userData.countryCode
                val userId = AppUtils.getCurrentUserId()
                if (userId != null) {
                    UserData.documentRef(userId).set(map, SetOptions.merge())
                }
            }
        } catch (e: IOException) {
            // Geocoder may fail on network or other IO problems
            e.printStackTrace()
        }
    }
}
