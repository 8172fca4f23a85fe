/*
 * Robolectric test of the training comparator. Three rides are written to the signed-in user's
 * calendarItems, and the comparator screen draws them on a radar chart against a reference shape.
 * The discipline chip opens a chooser, and its result is passed back so the comparator redraws
 * against dressage. The chart fills in asynchronously, so the test polls until it has data before
 * checking it.
 */
package horse.schvung.equilab.trainingComparator

import android.os.Looper
import android.view.View
import android.widget.ListView
import app.lannetro.signInNewUser
import com.github.mikephil.charting.charts.RadarChart
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.Discipline
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import kotlin.math.PI
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class TrainingComparatorTest {
    /** The last month's rides are drawn against the all-round shape, then against the discipline the rider picks. */
    @Test
    fun lastMonthsRidesAreComparedWithAChosenDiscipline() {
        signInNewUser()
        val uid = FirebaseAuth.getInstance().uid!!
        // Rides one, two and three days ago, each 3000 s over 7000 m with 1500 s of walk; the ids
        // include the uid, so each new user writes its own three documents.
        for (day in 1..3) UserData.documentRef(uid).collection("calendarItems").document("compare-$day-$uid").set(mapOf(
            "trainingId" to "compare-$day-$uid", "userId" to uid, "date" to Timestamp(Date(System.currentTimeMillis() - day * 86_400_000L)),
            "training" to mapOf("total" to mapOf("time" to 3000.0, "distance" to 7000.0), "walk" to mapOf("time" to 1500.0))))

        val comparator = Robolectric.buildActivity(TrainingComparator::class.java).setup().get()
        val radar = comparator.findViewById<RadarChart>(R.id.radar_Chart)
        // Polls up to 300 times with 10 ms sleeps, about three seconds, running the main looper
        // each time until the chart has data; the asserts below fail if it never arrives.
        for (i in 0 until 300) { shadowOf(Looper.getMainLooper()).idle(); if (radar.data != null) break; Thread.sleep(10) }
        assertEquals(View.VISIBLE, comparator.findViewById<View>(R.id.chip_Button2).visibility)
        // Six axes in each set; data set 0 holds the rides' scores, as the curve check below
        // shows, and data set 1 the shape they are drawn against.
        assertEquals(listOf(6, 6), radar.data!!.dataSets.map { it.entries.size })
        assertEquals(50f, radar.data!!.dataSets[1].entries[0].y)
        // rides at the distance mean score the top of the distance curve (mean 7000, spread 2800)
        assertEquals(100 / (2800 * sqrt(2 * PI)), radar.data!!.dataSets[0].entries[5].y.toDouble(), 1e-6)

        comparator.findViewById<View>(R.id.chip_Button2).performClick()
        val pick = shadowOf(comparator).nextStartedActivity
        // The comparator hands the chooser the discipline in use, ALL_AROUND before any pick.
        assertEquals("ALL_AROUND", pick.getStringExtra("PreValue"))
        val chooser = Robolectric.buildActivity(TrainingComparatorChooser::class.java, pick).setup().get()
        val list = chooser.findViewById<ListView>(R.id.list_View)
        // Rows are found by the discipline name set as a tag under R.id.text1, not by their
        // position in the list.
        val dressage = (0 until list.childCount).map { list.getChildAt(it) }.first { it.getTag(R.id.text1) == "DRESSAGE" }
        dressage.performClick()
        assertEquals(1513, shadowOf(chooser).resultCode)
        // Robolectric doesn't pass the chooser's result back by itself, so it is fed to the
        // comparator with the request intent and the same 1513 code.
        shadowOf(comparator).receiveResult(pick, 1513, shadowOf(chooser).resultIntent)
        assertEquals(Discipline.DRESSAGE.translated, (comparator.findViewById<View>(R.id.chip_Button2) as android.widget.TextView).text.toString())
        val walk = radar.data!!.dataSets[0].entries[1].y
        // After the switch, the rides' score on the second axis equals the dressage shape's value
        // there.
        assertEquals(walk, radar.data!!.dataSets[1].entries[1].y)
    }
}
