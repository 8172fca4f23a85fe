/*
 * Robolectric test of PeriodCompareController on an inflated Trends layout. setPeriod shows a
 * period, and the left and right compare buttons step it back or forward. Each step is reported to
 * the listeners with its start and end. The test records those reports and checks the button
 * states and the label for monthly, weekly and total periods.
 */
package trends

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.lannetro.PeriodUtils
import app.lannetro.TrendsPeriod
import app.ui.binding.TrendsBinding
import com.google.firebase.Timestamp
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.DataCache
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PeriodCompareControllerTest {
    /** Months step to the next month's last day; the period holding today can't step forward, and a past one back to the account's start can. */
    @Test
    fun monthsStepByTheirOwnLengthAndTheCurrentPeriodIsTheLast() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val binding = TrendsBinding.inflate(activity.layoutInflater, null, false)
        val controller = PeriodCompareController(activity, binding)
        val periods = mutableListOf<Pair<Date, Date>>()
        controller.listeners.add { start, end -> periods.add(start to end) }

        // An account created at the epoch starts long before January 2026, so stepping back stays
        // possible.
        DataCache.getInstance().saveUserData(UserData(id = "compare-rider", createdAt = Timestamp(Date(0))))
        // millisOfDay().withMaximumValue() moves 31 January to 23:59:59.999, the last moment of
        // the month.
        controller.setPeriod(TrendsPeriod.Monthly, DateTime(2026, 1, 1, 0, 0).toDate(), DateTime(2026, 1, 31, 0, 0).millisOfDay().withMaximumValue().toDate())
        assertTrue(binding.rightCompareButton.isEnabled && binding.leftCompareButton.isEnabled)
        binding.rightCompareButton.performClick()
        // Two steps forward from January: February ends on the 28th in 2026 and March on the 31st,
        // each at 23:59:59.999.
        binding.rightCompareButton.performClick()
        assertEquals(listOf(DateTime(2026, 2, 28, 23, 59, 59, 999), DateTime(2026, 3, 31, 23, 59, 59, 999)), periods.map { DateTime(it.second) })
        assertEquals(DateTime(2026, 3, 1, 0, 0).toDate(), periods.last().first)
        // The label is the start date in the default locale's short month form, such as "Mar 2026"
        // in English.
        assertEquals(java.text.SimpleDateFormat("MMM yyyy").format(periods.last().first), binding.compareDateText.text.toString())

        // The week holding today is labelled as this week and can't step forward.
        controller.setPeriod(TrendsPeriod.Weekly, PeriodUtils.startOfWeek(Date()), PeriodUtils.endOfWeek(Date()))
        assertEquals(activity.getString(R.string.general_this_week), binding.compareDateText.text.toString())
        assertFalse(binding.rightCompareButton.isEnabled)
        // For the total period the left button is hidden, not just disabled.
        controller.setPeriod(TrendsPeriod.Total, Date(0), Date())
        assertEquals(View.GONE, binding.leftCompareButton.visibility)
    }
}
