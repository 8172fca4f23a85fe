/*
 * Holds one trends period (weekly, monthly, yearly, custom or total) as a start and end instant in
 * the device's time zone, and uses it to drive a title label and the previous/next compare
 * buttons. The binding constructor wires both buttons, renders the title and starts an IO
 * coroutine that fetches the user's first training date, then refreshes the buttons on the UI
 * thread. Each click shifts the period, re-renders the title, passes the new bounds to every
 * registered listener and tracks an analytics event. setPeriod replaces the state outright, and
 * every title render ends by recomputing the button states, so the binding must be set first.
 */
package trends

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent

import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import java.util.Date

import app.lannetro.TrainingSync2
import app.lannetro.TrendsPeriod
import app.lannetro.AppUtils as UserSession
import app.lannetro.PeriodUtils
import app.ui.binding.TrendsBinding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Custom controller for "prev/next" on the trends
 * time compare view.
 */
class PeriodCompareController {
    val activity: Activity
    /**
     * Called with the new start and end after each previous/next click only; setPeriod does not
     * call them.
     */
    val listeners = mutableListOf<(start: Date, end: Date) -> Unit>()
    private var binding: TrendsBinding? = null

    private val zone = ZoneId.systemDefault()
    private var periodType: TrendsPeriod = TrendsPeriod.Weekly
    /**
     * Monday 00:00 of the current week, since DayOfWeek.MONDAY adjusts within the ISO Monday-first
     * week.
     */
    private var periodStart: ZonedDateTime =
        ZonedDateTime.now(zone)
            .with(DayOfWeek.MONDAY)
            .withHour(0).withMinute(0).withSecond(0).withNano(0)
    /**
     * The end is inclusive, one nanosecond before the next start: a start of Monday 00:00 gives an
     * end of Sunday 23:59:59.999999999.
     */
    private var periodEnd: ZonedDateTime =
        periodStart.plusWeeks(1).minusNanos(1)
    private var earliestDate: Date? = null

    /**
     * This constructor leaves binding null, and updateTitle dereferences it, so setPeriod on such
     * an instance requires a binding.
     */
    constructor(activity: Activity) {
        this.activity = activity
    }

    constructor(activity: Activity, bindingNew: TrendsBinding) {
        this.activity = activity
        this.binding = bindingNew
        loadEarliestDate()
    }

    /**
     * True when the flag is on and the user lacks premium; the buttons are then shown disabled,
     * and month, year and total titles follow the current date.
     */
    private val usesPremiumRepackaging: Boolean
        get() {
            return FeatureFlag.PREMIUM_REPACKAGING.enabled() && !UserSession.hasPremium()
        }

    /**
     * The getter builds a new listener on each access. The order is to move, re-render the title
     * and buttons, then notify the listeners with Date bounds.
     */
    private val previousClickListener: View.OnClickListener
        get() = View.OnClickListener {
            movePeriodBackward()
            updateTitle()
            listeners.forEach { it(toDate(periodStart), toDate(periodEnd)) }
            SegmentAnalyticsEvent.TrendsComparePeriodChanged.trackEvent(mutableMapOf("type" to periodType.id))
        }

    private val nextClickListener: View.OnClickListener
        get() = View.OnClickListener {
            movePeriodForward()
            updateTitle()
            listeners.forEach { it(toDate(periodStart), toDate(periodEnd)) }
            SegmentAnalyticsEvent.TrendsComparePeriodChanged.trackEvent(mutableMapOf("type" to periodType.id))
        }

    private fun updateCompareButton(
        button: RelativeLayout,
        image: ImageView,
        enabled: Boolean,
        isReversed: Boolean
    ) {
        val imgRes = if (enabled)
            R.drawable.ic_compare_arrow
        else
            R.drawable.ic_compare_arrow_disabled
        // The image is rotated exactly when enabled differs from isReversed: the right button gets
        // 180° when enabled and 0° when disabled, and the left button the opposite.
        val rotation = if ((!enabled && isReversed) || (enabled && !isReversed)) 180f else 0f
        button.isEnabled = enabled
        image.setImageDrawable(ContextCompat.getDrawable(activity, imgRes))
        image.rotationY = rotation
    }

    fun setEarliestDate(date: Date?) {
        this.earliestDate = date
    }

    private fun loadEarliestDate() {
        binding!!.trendsCompareView.visibility = View.VISIBLE
        binding!!.leftCompareButton.setOnClickListener(previousClickListener)
        binding!!.rightCompareButton.setOnClickListener(nextClickListener)
        updateTitle()

        // Load the earliest date on a background thread.
        CoroutineScope(Dispatchers.IO).launch {
            val userId = UserSession.getCurrentUserId()
            if (userId != null) {
                val sync = TrainingSync2()
                val date = sync.fetchFirstTrainingDate(userId)
                this@PeriodCompareController.setEarliestDate(date)
                activity.runOnUiThread {
                    updateCompareButtons(readBinding())
                }
            }
        }
    }

    private fun movePeriodForward() {
        when (periodType) {
            TrendsPeriod.Weekly -> {
                periodStart = periodStart.plusWeeks(1)
                periodEnd = periodEnd.plusWeeks(1)
            }
            TrendsPeriod.Monthly -> {
                periodStart = periodStart.plusMonths(1)
                // The end snaps to the last day of the month, keeping its time of day, so month
                // lengths never drift: a Feb 28 end moves forward to Mar 28 and then snaps to Mar
                // 31. The start stays on day 1.
                periodEnd = periodEnd.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth())
            }
            TrendsPeriod.Yearly -> {
                periodStart = periodStart.plusYears(1)
                periodEnd = periodEnd.plusYears(1)
            }
            else -> { }
        }
    }

    /**
     * Mirrors movePeriodForward; custom and total periods fall through unchanged.
     */
    private fun movePeriodBackward() {
        when (periodType) {
            TrendsPeriod.Weekly -> {
                periodStart = periodStart.minusWeeks(1)
                periodEnd = periodEnd.minusWeeks(1)
            }
            TrendsPeriod.Monthly -> {
                periodStart = periodStart.minusMonths(1)
                periodEnd = periodEnd.minusMonths(1).with(TemporalAdjusters.lastDayOfMonth())
            }
            TrendsPeriod.Yearly -> {
                periodStart = periodStart.minusYears(1)
                periodEnd = periodEnd.minusYears(1)
            }
            else -> { }
        }
    }

    private fun updateCompareButtons(e: TrendsBinding) {
        // Under repackaging, both buttons stay visible but are always disabled, whatever the
        // period.
        if (usesPremiumRepackaging) {
            e.rightCompareButton.visibility = View.VISIBLE
            e.leftCompareButton.visibility = View.VISIBLE
            updateCompareButton(e.rightCompareButton, e.rightCompareImage, false, false)
            updateCompareButton(e.leftCompareButton, e.leftCompareImage, false, true)
            return
        }

        val now = Date()
        // Total and custom periods cannot be stepped, so both buttons are hidden.
        if (periodType == TrendsPeriod.Total || periodType == TrendsPeriod.Custom) {
            e.rightCompareButton.visibility = View.GONE
            e.leftCompareButton.visibility = View.GONE
        } else {
            e.rightCompareButton.visibility = View.VISIBLE
            e.leftCompareButton.visibility = View.VISIBLE
            val createdAt = DataCache.instance.userData?.createdAt?.toDate()
            // Going back is allowed if the start is not before account creation; failing that, it
            // falls back to the first training date. For example, with an account created Mar 10,
            // a start of Mar 3 and a first training on Feb 1, the check passes. With neither date
            // known, going back is disabled.
            val allowPast = if (createdAt != null && !toDate(periodStart).before(createdAt)) {
                true
            } else if (earliestDate != null) {
                !toDate(periodStart).before(earliestDate!!)
            } else {
                false
            }
            // Going forward is allowed only while the period end is not after now; for the current
            // week the end is next Sunday night, so forward is disabled.
            val allowFuture = !toDate(periodEnd).after(now)
            updateCompareButton(e.rightCompareButton, e.rightCompareImage, allowFuture, false)
            updateCompareButton(e.leftCompareButton, e.leftCompareImage, allowPast, true)
        }
    }

    /**
     * The new bounds are used as given; the listeners are not notified.
     */
    fun setPeriod(newPeriodType: TrendsPeriod, newStartDate: Date, newEndDate: Date) {
        periodType = newPeriodType
        periodStart = toZonedDateTime(newStartDate)
        periodEnd = toZonedDateTime(newEndDate)
        updateTitle()
    }

    private fun updateTitle() {
        // This is Monday 00:00 of the current week, the boundary for the relative weekly labels.
        val now =
            ZonedDateTime.now(zone).with(DayOfWeek.MONDAY).withHour(0).withMinute(0).withSecond(0)
                .withNano(0)
        val lastWeek = now.minusWeeks(1)
        val format = when (periodType) {
            TrendsPeriod.Weekly -> {
                if (usesPremiumRepackaging) {
                    activity.getString(R.string.general_this_week)
                }

                val dateFormat = SimpleDateFormat("dd MMM")
                // A start at or after this Monday reads as this week, a start in [last Monday,
                // this Monday) reads as last week, and anything earlier shows a "dd MMM - dd MMM"
                // range.
                if (now.isBefore(periodStart) || now.isEqual(periodStart)) {
                    activity.getString(R.string.general_this_week)
                } else if ((lastWeek.isBefore(periodStart) || lastWeek.isEqual(periodStart)) && periodStart.isBefore(
                        now
                    )
                ) {
                    activity.getString(R.string.general_last_week)
                } else {
                    "${dateFormat.format(toDate(periodStart))} - ${dateFormat.format(toDate(periodEnd))}"
                }
            }
            TrendsPeriod.Monthly -> {
                val dateFormat = SimpleDateFormat("MMM yyyy")
                val date = if (usesPremiumRepackaging) PeriodUtils.startOfMonth(Date()) else toDate(periodStart)
                dateFormat.format(date)
            }
            TrendsPeriod.Yearly -> {
                val dateFormat = SimpleDateFormat("yyyy")
                val date = if (usesPremiumRepackaging) PeriodUtils.startOfYear(Date()) else toDate(periodStart)
                dateFormat.format(date)
            }
            // Custom periods always show both bounds with the year.
            TrendsPeriod.Custom -> {
                val dateFormat = SimpleDateFormat("dd MMM YYYY")
                "${dateFormat.format(toDate(periodStart))} - ${dateFormat.format(toDate(periodEnd))}"
            }
            TrendsPeriod.Total -> {
                val dateFormat = SimpleDateFormat("dd MMM YYYY")
                // The total label reads "since" the period start, or the start of the current year
                // under repackaging.
                val date = if (usesPremiumRepackaging) PeriodUtils.startOfYear(Date()) else toDate(periodStart)
                activity.getString(R.string.general_since, dateFormat.format(date))
            }
        }

        binding!!.compareDateText.text = format
        // Every title update ends by recomputing the button states from the current period.
        updateCompareButtons(binding!!)
    }

    /**
     * The conversion keeps the instant; the zone only affects calendar arithmetic and labels.
     */
    private fun toZonedDateTime(date: Date): ZonedDateTime {
        return ZonedDateTime.ofInstant(date.toInstant(), zone)
    }

    private fun toDate(time: ZonedDateTime): Date {
        return Date.from(time.toInstant())
    }

    /**
     * Asserts the binding is present; this is used from the UI-thread callback after the coroutine
     * fetch.
     */
    private fun readBinding(): TrendsBinding {
        return (this.binding!!)
    }
}
