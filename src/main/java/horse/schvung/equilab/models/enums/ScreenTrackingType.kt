/*
 * Reports screen views to Firebase Analytics. Each constant supplies its own fixed screen name,
 * while the companion function uses a module name passed by the caller. Both log a SCREEN_VIEW
 * event with the screen name and the activity's simple class name. When the activity is null, they
 * record a non-fatal error instead of logging.
 */
package horse.schvung.equilab.models.enums

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import app.lannetro.CrashReporter

enum class ScreenTrackingType(val id: String) {
    StartTrainingScreen("StartTraining"),
    TrendsScreen("Trends"),
    ProfileScreen("Profile"),
    DuringTrainingScreen("DuringTraining"),
    AfterTrainingScreen("AfterTraining"),
    EnergyScreen("Energy"),
    CompareScreen("Compare"),
    SettingsScreen("Settings"),
    EditHorseScreen("EditHorse");

    /**
     * A live activity is needed both for the screen class name and to get the FirebaseAnalytics
     * instance, so a null activity produces no screen event.
     */
    fun setCurrentScreen(activity: Activity?) {
        if (activity != null) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, id)
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.javaClass.simpleName)
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
        } else {
            CrashReporter.recordNonFatal(Throwable("Activity was null when trying to setCurrentScreen"))
        }
    }

    companion object {
        fun setReactScreen(activity: Activity?, moduleName: String) {
            if (activity != null) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, moduleName)
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.javaClass.simpleName)
                FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
            } else {
                CrashReporter.recordNonFatal(Throwable("Activity was null when trying to setCurrentScreen"))
            }
        }
    }
}
