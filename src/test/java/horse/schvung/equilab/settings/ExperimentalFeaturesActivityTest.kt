package horse.schvung.equilab.settings

import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.BackgroundInformationActivity
import horse.schvung.equilab.PhoneModel
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.DataCache
import app.lannetro.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ExperimentalFeaturesActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun joiningTheResearchGroupFromSettingsIsKeptAndSaved() {
        FirebaseAuth.getInstance().signOut()
        val uid = FirebaseAuth.getInstance()
            .createUserWithEmailAndPassword("lab-${UUID.randomUUID()}@example.com", "secret1").result.user!!.uid
        DataCache.getInstance().saveUserData(UserData(id = uid))
        AppPrefs.researchGroup = false
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.binding.settingListLinear
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.settingsTitle).text == app.getString(R.string.settings_experimental_features) }
            .performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ExperimentalFeaturesActivity::class.java.name, started.component!!.className)

        val screen = Robolectric.buildActivity(ExperimentalFeaturesActivity::class.java, started).setup().get()
        screen.findViewById<android.widget.Switch>(R.id.researchGroupSwitch).performClick()

        assertTrue(AppPrefs.researchGroup)
        assertNotNull(UserData.documentRef(uid).get().result.get("joinedResearchGroupAt"))
    }

    @Test fun theBackgroundGuideShowsTheStepsForItsPhone() {
        val screen = Robolectric.buildActivity(
            BackgroundInformationActivity::class.java,
            BackgroundInformationActivity.createIntent(app, PhoneModel.ONEPLUS)
        ).setup().get()
        assertEquals(app.getString(R.string.permission_allow_equilab_in_background_oneplus), screen.findViewById<TextView>(R.id.body).text.toString())
    }
}
