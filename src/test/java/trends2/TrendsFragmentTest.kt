/*
 * Robolectric tests of the tab activity opened on its trends tab, fed with rides written straight
 * into the app's stored documents before the screen starts. The first test signs in a new user,
 * writes two rides in the current and previous week, and reads the totals the screen shows after
 * each step. Each step is awaited with until, because the screen loads its data asynchronously.
 * The second test counts the listeners on the shared trainings manager while the tab's activity
 * goes from setup to destroy.
 */
package trends2

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.lannetro.HorseListAdapter
import app.lannetro.PeriodUtils
import app.lannetro.signInNewUser
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.PremiumState
import horse.schvung.equilab.models.PublicUserData
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.network.trainings.ActiveTrainingsManager
import horse.schvung.equilab.reactActivities.MonthlyRecap
import horse.schvung.equilab.tabs.TabActivity
import horse.schvung.equilab.trainingComparator.TrainingComparator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import training.GaitData
import training.Training
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TrendsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Drains the main looper and sleeps 10 ms, at most 500 times (about 5 s); on timeout it
     * returns silently, so the assertion after each call is what fails.
     */
    private fun until(condition: () -> Boolean) {
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
    }

    /** A ride as the app stores it (trainings) and as the server lists it for trends (the rider's or the horse's calendarItems). */
    private fun ride(uid: String, id: String, at: Date, minutes: Double, metres: Double, horse: String? = null) {
        // Time is stored in seconds (minutes * 60); the tab's totals asserted below equal the
        // minutes divided by 60, e.g. 120.0 gives "2".
        Training.documentRef(id).set(Training(id = id, user = uid, horse = horse, date = Timestamp(at), total = GaitData(time = minutes * 60, distance = metres)))
        (if (horse == null) UserData.documentRef(uid) else Horse.documentRef(horse)).collection("calendarItems").document(id).set(mapOf(
            "trainingId" to id, "userId" to uid, "horseId" to horse, "date" to Timestamp(at),
            "training" to mapOf("total" to mapOf("time" to minutes * 60, "distance" to metres))))
    }

    /** The trends tab sums the period's stored rides, steps back a period, shows a chosen horse's, exports CSV, opens the comparator and the recap. */
    @Test
    fun trendsTabSumsThePeriodsAndTheHorsesRidesExportsThemAndOpensComparatorAndRecap() {
        signInNewUser()
        val uid = FirebaseAuth.getInstance().uid!!
        DataCache.getInstance().saveUserData(UserData(id = uid, firstName = "Ann", createdAt = Timestamp(Date(0))))
        // Start of this week minus 7 days (604,800,000 ms), plus 30 minutes (1,800,000 ms), so the
        // ride lies inside last week's period and not on its first instant.
        val lastMonday = Date(PeriodUtils.startOfWeek(Date()).time - 7 * 86_400_000L + 1_800_000)
        // Dated a minute ago, so it falls in the current period: one ride of 120 minutes.
        ride(uid, "trends-now-$uid", Date(System.currentTimeMillis() - 60_000), 120.0, 5000.0)
        ride(uid, "trends-last-$uid", lastMonday, 300.0, 8000.0)
        // A monthlyRecap notification dated at the start of this month; the recap button awaited
        // further down depends on it.
        UserData.documentRef(uid).collection("notifications").document("recap-$uid")
            .set(mapOf("type" to "monthlyRecap", "date" to PeriodUtils.startOfMonth(Date())))

        val tabs = Robolectric.buildActivity(TabActivity::class.java, TabActivity.createTabIntent(app, TabFragment.TRENDS)).setup().get()
        fun shown(id: Int) = tabs.findViewById<TextView>(id)?.text?.toString()
        // Only the ride from a minute ago is in this period, so the count is 1 and the time is 2.
        until { shown(R.id.total_time_text) == "2" }
        assertEquals("1", shown(R.id.total_count_text))
        assertEquals("2", shown(R.id.total_time_text))

        // Stepping back one period leaves only the last-week ride: 300 minutes gives "5".
        tabs.findViewById<View>(R.id.left_compare_button).performClick()
        until { shown(R.id.total_time_text) == "5" }
        assertEquals(app.getString(R.string.general_last_week), shown(R.id.compare_date_text))
        assertEquals("5", shown(R.id.total_time_text))

        val horse = "trends-horse-$uid"
        // The horse is listed in the rider's public data before the picker opens, so the picker
        // can offer it.
        PublicUserData.documentRef(uid).set(mapOf("horses" to mapOf(horse to true)))
        Horse.documentRef(horse).set(Horse(id = horse, name = "Blesi", ownerId = uid))
        // One day after the earlier last-week ride, so it also falls in the period now shown; 420
        // minutes gives "7".
        ride(uid, "trends-horse-ride-$uid", Date(lastMonday.time + 86_400_000L), 420.0, 9000.0, horse)
        tabs.findViewById<View>(R.id.horse_profile_view).performClick()
        var row = -1
        until {
            val list = (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView
            // Rows of the picker may hold other kinds of data, so the first row whose value is a
            // Horse is taken; row stays -1 until one appears.
            row = (0 until (list?.adapter?.count ?: 0)).firstOrNull { (list!!.adapter.getItem(it) as HorseListAdapter.HorseListAdapterValue).data is Horse } ?: -1
            row >= 0
        }
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(row)
        until { shown(R.id.total_time_text) == "7" }
        assertEquals("7", shown(R.id.total_time_text))
        assertEquals("Blesi", shown(R.id.horse_name))

        // The premium state is a shared singleton; the finally block puts it back to false, so it
        // does not carry into other tests.
        PremiumCache.instance.storePremiumState(PremiumState(hasPremium = true))
        try {
            // FileProvider keeps the roots of the first test that used it; each test has its own files folder
            (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            tabs.findViewById<View>(R.id.training_export).performClick()
            (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.sheet_first)!!.performClick()
            var chooser: Intent? = null
            // nextStartedActivity pops one started intent per call, so intents that are not a
            // chooser are consumed and skipped while waiting.
            until { shadowOf(tabs).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
            val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("text/csv", share.type)
            val csv = File(tabs.getExternalFilesDir("file"), "export.csv").readLines()
            // The header line is dropped and the last column of each row is read. One row, 9000.0,
            // means the export holds only the chosen horse's ride in the shown period.
            assertEquals(listOf("9000.0"), csv.drop(1).map { it.substringAfterLast(",") })
        } finally {
            PremiumCache.instance.storePremiumState(PremiumState(hasPremium = false))
        }

        tabs.findViewById<View>(R.id.training_comp).performClick()
        // Read without waiting, so the comparator must be started directly by the click.
        assertEquals(TrainingComparator::class.java.name, shadowOf(tabs).nextStartedActivity.component!!.className)

        until { tabs.findViewById<View>(R.id.monthly_recap).visibility == View.VISIBLE }
        tabs.findViewById<View>(R.id.monthly_recap).performClick()
        val recap = shadowOf(tabs).nextStartedActivity
        assertEquals(MonthlyRecap::class.java.name, recap.component!!.className)
        // The recap gets its date as an ISO string in UTC, which ends with Z.
        assertTrue(recap.getStringExtra("iso_string_date")!!.endsWith("Z"))
    }

    /** The trends tab's listeners on the shared trainings manager go with its view, so a reopened tab leaves none behind. */
    @Test
    fun aClosedTrendsTabLeavesNoListenersBehind() {
        signInNewUser()
        val manager = ActiveTrainingsManager.getOrCreate()
        // A pair of (empty-listener count, weekly-listener count), compared as a whole before and
        // after the tab's life.
        fun count() = manager.emptyListeners.size to manager.weeklyListeners.size
        val before = count()
        val tabs = Robolectric.buildActivity(TabActivity::class.java, TabActivity.createTabIntent(app, TabFragment.TRENDS)).setup()
        // Both lists must grow once the tab is set up, and after destroy they must be back at
        // exactly their earlier sizes.
        assertTrue(count().first > before.first && count().second > before.second)
        tabs.pause().stop().destroy()
        assertEquals(before, count())
    }
}
