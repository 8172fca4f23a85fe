/*
 * Sends user attributes to Firebase Analytics as user properties and buckets counts into coarse
 * ranges first. Each enum entry holds its property key and writes values under it.
 * setUserProperties gathers data from four sources: cached user data, the signed-in Firebase user,
 * the active horse and the system locale. It then logs each property. The shared-horse count is
 * computed later on a background coroutine.
 */
package horse.schvung.equilab.network

import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.models.enums.Discipline
import java.util.MissingResourceException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.lannetro.AppUtils
import app.lannetro.TrainingSync2
import com.facebook.appevents.AppEventsLogger

class UserPropertiesManager {
    /**
     * Passing null to setUserProperty removes the property instead of setting it.
     */
    enum class UserProperty(val id: String) {
        LastSeen("Last_Seen"),
        IsPremiumUser("Is_Premium_User"),
        PremiumStatus("Premium_Status"),
        UserDiscipline("User_Discipline"),
        AuthMethod("Auth_Method"),
        StableCount("Stable_Count"),
        HasOnlyAcc("Has_Only_Acc"),
        StableHorsesCount("Shared_Horses_Count"),
        TrainingCount("Training_Count"),
        TrainingCountNumber("Training_Count_Number"),
        FavoriteHorseCount("Favorite_Horses_Count"),
        OwnedHorsesCount("Owned_Horses_Count"),
        SharedHorsesCount("Shared_Horses_Count"),
        StableMembers("Stable_Members_Count"),
        Country("Country"),
        Discipline("Discipline"),
        SharedHorse("Shared_Horse"),
        NumberOfHorses("Number_Of_Horses"),
        CalendarEnabled("Calendar_Enabled"),
        LoginABTest("Login A/B Test Nov"),
        DayOpenCount("Day_Open_Count"),
        UserCreatedAt("User_Created_At");

        fun log(int: Int?) {
            log(int?.toString())
        }

        fun log(value: String?) {
            FirebaseAnalytics.getInstance(App.getInstance()).setUserProperty(id, value)
        }
    }

    /**
     * 2 gives "2", 4 gives "3-4" and 12 gives "5+"; anything below 3, negatives included, is sent
     * as the plain number.
     */
    fun formatFavoriteHorsesCount(count: Int): String {
        return when (count) {
            in 3..<5 -> "3-4"
            in 5..Int.MAX_VALUE -> "5+"
            else -> "$count"
        }
    }

    fun formatOwnedHorsesCount(count: Int): String {
        return when (count) {
            in 3..<5 -> "3-4"
            in 5..Int.MAX_VALUE -> "5+"
            else -> "$count"
        }
    }

    /**
     * Counts from 0 to 2 are sent as-is; 3 and above collapse to "3+".
     */
    fun formatSharedHorsesCount(count: Int): String {
        return when (count) {
            in 3..Int.MAX_VALUE -> "3+"
            else -> "$count"
        }
    }

    /**
     * 1 gives "1", 3 gives "2-3", 10 gives "4-10", 29 gives "11-29" and 30 gives "30+". Each call
     * with at least 3 trainings sends the App Events event again, and every call logs the exact
     * count.
     */
    fun formatTrainingCount(count: Int): String {
        val ret =  when(count) {
            in 2..<4 -> "2-3"
            in 4..<11 -> "4-10"
            in 11..<30 -> "11-29"
            in 30..Int.MAX_VALUE -> "30+"
            else -> "$count"
        }
        if (count >= 3) {
            val eventLogger = AppEventsLogger.newLogger(App.getInstance())
            eventLogger.logEvent("user_has_more_then_3_trainings")
        }
        UserProperty.TrainingCountNumber.log(count.toString())
        return ret
    }

    /**
     * Without cached user data, only the user id is set, and only for a signed-in user. Premium,
     * discipline, auth method and country are logged in both cases.
     */
    fun setUserProperties() {
        val userData = DataCache.getInstance().getUserData()

        userData?.let { data ->
            FirebaseAnalytics.getInstance(App.getInstance())
                .setUserId(FirebaseAuth.getInstance().currentUser?.uid ?: data.id)

            UserProperty.StableCount.log(
                data.stables.size
            )

            UserProperty.TrainingCount.log(
                formatTrainingCount(data.trainings.size)
            )

            UserProperty.FavoriteHorseCount.log(
                formatFavoriteHorsesCount(data.horses.size)
            )

            UserProperty.OwnedHorsesCount.log(
                formatOwnedHorsesCount(data.ownedHorses.size)
            )

            // Skipped when there are no horses, so the shared count keeps its earlier value.
            if (data.horses.size > 0) {
                setSharedHorsesCount(
                    data.horses.keys.toList()
                )
            }
        } ?: run {
            FirebaseAuth.getInstance().currentUser?.let { user ->
                FirebaseAnalytics.getInstance(App.getInstance())
                    .setUserId(user.uid)
            }
        }
        UserProperty.IsPremiumUser.log(AppUtils.hasPremium().toString())

        val activeHorse = ActiveHorseHandler.getActiveHorse()
        // An unknown discipline id yields null, which clears the property.
        activeHorse?.discipline?.let {
            UserProperty.UserDiscipline.log(
                Discipline.getById(
                    it
                )?.translated
            )
        }

        val user = FirebaseAuth.getInstance().currentUser
        // Logs "None" when there is no signed-in user or its providerId is null.

        val authProviderName = user?.providerData
            ?.firstOrNull { it.providerId != user.providerId }?.providerId
            ?: user?.providerId ?: "None"


        UserProperty.AuthMethod.log(
            authProviderName
        )

        val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        // getISO3Country throws when no three-letter code exists, so the two-letter code is used
        // instead; an empty locale list logs null.
        try {
            UserProperty.Country.log(
                locale.get(0)?.getISO3Country()
            )
        } catch (e: MissingResourceException) {
            UserProperty.Country.log(
                locale.get(0)?.getCountry()
            )
        }

        activeHorse?.let {
            UserProperty.SharedHorse.log(
                it.sharedHorse.toString()
            )
            UserProperty.NumberOfHorses.log(
                userData?.horses?.keys?.size
            )
        }
    }

    @Suppress("unused")
    fun logHasOnlyAccount() {
        UserProperty.HasOnlyAcc.log(true.toString())
    }

    /**
     * Returns immediately. Horses are fetched one by one on an IO coroutine not tied to any
     * lifecycle, and null results are not counted.
     */
    fun setSharedHorsesCount(list: List<String>) {
        CoroutineScope(Dispatchers.IO).launch {
            val horses = list.map {
                TrainingSync2().fetchHorse(it)
            }

            val toCount = horses.filter {
                it?.sharedHorse == true
            }
            UserProperty.SharedHorsesCount.log(formatSharedHorsesCount(toCount.size))
        }
    }

    companion object {
        private var instance: UserPropertiesManager? = null

        private var analytics: FirebaseAnalytics? = null

        /**
         * Creates the instance on first call and reuses it afterwards.
         */
        fun getInstance(): UserPropertiesManager {
            if (instance == null) {
                instance = UserPropertiesManager()
                analytics = FirebaseAnalytics.getInstance(App.getInstance())
            }
            return instance!!
        }
    }
}
