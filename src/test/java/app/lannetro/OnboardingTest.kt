/*
 * Tests what the start flow opens for a newly signed-up user, the intro screen chosen under the
 * SingleIntroPage experiment, and two React-facing calls on the trial-reminder screen. Screens are
 * checked through the intents Robolectric records as started. Where a recorded intent drives the
 * next step, it is fed to buildActivity. The experiment's dev value is reset in finally, so later
 * tests see it unset.
 */
package app.lannetro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.braze.Braze
import com.braze.enums.NotificationSubscriptionType
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.promise
import horse.schvung.equilab.introAndLogin.SignupActivity
import horse.schvung.equilab.models.enums.Experiments
import horse.schvung.equilab.network.App
import horse.schvung.equilab.reactActivities.TrialReminderNotificationActivity
import horse.schvung.equilab.tabs.TabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Compares screens by their simple class name only.
     */
    private fun names(intents: List<Intent>) = intents.map { it.component!!.shortClassName.substringAfterLast('.') }

    /** The start flow as sign-up runs it for a new user, and the screens that it opens. */
    private fun startAfterSignup(): List<Intent> {
        signInNewUser()
        val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        // Runs the flow with true, as sign-up does, then collects the screens it started.
        StartupManager(signup).startStartupFlow(true)
        return startedActivities(app)
    }

    @Test
    fun afterSignupTheIntroThenThePremiumIntroOnTheTabsOpenOncePerUser() {
        val started = startAfterSignup()
        // Order matters: the tabs come first, then the intro on top of them.
        assertEquals(listOf("TabActivity", "SimpleIntroActivity"), names(started))
        // The tabs must be told to run onboarding.
        assertTrue(started[0].getBooleanExtra("withOnBoarding", false))

        // Running TabActivity from the recorded intent must open the premium intro popup for a
        // user who has not seen it.
        Robolectric.buildActivity(TabActivity::class.java, started[0]).setup()
        assertEquals(listOf("PremiumOnboardingPopup"), names(startedActivities(app)))
        // the same user's tabs again: the premium intro was seen
        Robolectric.buildActivity(TabActivity::class.java, started[0]).setup()
        // With wait = 100, the second start of the same user's tabs must open nothing.
        assertEquals(emptyList<String>(), names(startedActivities(app, wait = 100)))
    }

    @Test
    fun singleIntroPageExperimentOpensTheWelcomeIntro() {
        val experiment = Experiments.SingleIntroPage()
        // Forcing the experiment on replaces SimpleIntroActivity with IntroWelcomeActivity.
        experiment.setDevValue("enabled")
        try {
            assertEquals(listOf("TabActivity", "IntroWelcomeActivity"), names(startAfterSignup()))
        } finally {
            experiment.setDevValue(null)
        }
    }

    /** The trial-reminder screen's React view asks for notifications, and the e-mail opt-in's answer reaches Braze. */
    @Test
    fun theNotificationAskAndTheEmailOptInAnswerTheReactScreens() {
        signInNewUser()
        // The React context must already exist, or the !! fails the test.
        val react = (app as App).reactNativeHost.reactInstanceManager.currentReactContext!!
        val module = react.getNativeModule(ReactCommunicator.ReactCommunicatorModule::class.java)!!
        val screen = Robolectric.buildActivity(TrialReminderNotificationActivity::class.java).setup().get()
        // Resumes the React host with this screen before the module is asked for the permission.
        react.onHostResume(screen)
        val answers = mutableListOf<Pair<String, Any?>>()
        // The test's promise adds each answer to answers. A grant must give exactly one resolve
        // with true.
        module.notificationPermissionRequest("trial_reminder", promise(answers))
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Delivers the grant as Android would after the dialog, using the recorded request code
        // and permissions.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("resolve" to true), answers)

        module.setEmailOptIn(true)
        // true must become Braze's OPTED_IN e-mail subscription for the current user.
        assertEquals(NotificationSubscriptionType.OPTED_IN, Braze.getInstance(app).currentUser.emailNotificationSubscriptionType)
    }
}
