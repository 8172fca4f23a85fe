package app.lannetro

import android.content.Intent
import horse.schvung.equilab.introAndLogin.SignupActivity
import horse.schvung.equilab.models.enums.Experiments
import horse.schvung.equilab.tabs.TabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun names(intents: List<Intent>) = intents.map { it.component!!.shortClassName.substringAfterLast('.') }

    /** The start flow as sign-up runs it for a new user, and the screens that it opens. */
    private fun startAfterSignup(): List<Intent> {
        signInNewUser()
        val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        StartupManager(signup).startStartupFlow(true)
        return startedActivities(app)
    }

    @Test
    fun afterSignupTheIntroThenThePremiumIntroOnTheTabsOpenOncePerUser() {
        val started = startAfterSignup()
        assertEquals(listOf("TabActivity", "SimpleIntroActivity"), names(started))
        assertTrue(started[0].getBooleanExtra("withOnBoarding", false))

        Robolectric.buildActivity(TabActivity::class.java, started[0]).setup()
        assertEquals(listOf("PremiumOnboardingPopup"), names(startedActivities(app)))
        // the same user's tabs again: the premium intro was seen
        Robolectric.buildActivity(TabActivity::class.java, started[0]).setup()
        assertEquals(emptyList<String>(), names(startedActivities(app, wait = 100)))
    }

    @Test
    fun singleIntroPageExperimentOpensTheWelcomeIntro() {
        val experiment = Experiments.SingleIntroPage()
        experiment.setDevValue("enabled")
        try {
            assertEquals(listOf("TabActivity", "IntroWelcomeActivity"), names(startAfterSignup()))
        } finally {
            experiment.setDevValue(null)
        }
    }
}
