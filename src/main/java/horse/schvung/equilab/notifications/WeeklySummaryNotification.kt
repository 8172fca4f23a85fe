/*
 * Posts a weekly training summary notification when the broadcast arrives. It checks that the
 * weekly summary type is enabled, loads the past seven days of calendar items, totals their
 * trainings into NotificationData, and turns the totals into localized text. The text goes out
 * through NotificationHelper with a tap intent that opens the trends tab. The work runs on a
 * background coroutine while goAsync holds the broadcast open, and both the early return and the
 * normal end call finish.
 */
package horse.schvung.equilab.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import app.notify.UnseenCountProvider
import horse.schvung.equilab.R
import horse.schvung.equilab.models.CalendarTraining
import horse.schvung.equilab.models.enums.NotificationType
import horse.schvung.equilab.models.enums.TabFragment
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.tabs.TabActivity
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import app.lannetro.TrainingSync2

class WeeklySummaryNotification: BroadcastReceiver() {

    /**
     * Running totals for one summary. The fields start at zero or empty so summarizeTrainings can
     * add into them.
     */
    data class NotificationData (
        var nrOfTrainings: Int = 0,
        var distance: Double = 0.0,
        var time: Double = 0.0,
        var canterTime: Double = 0.0,
        var rightTurns: Double = 0.0,
        var leftTurns: Double = 0.0,
        var name: String = ""
    )

    /**
     * A null summary, which fetchSummary returns when no calendar items were loaded, falls back to
     * a fixed generic text. Otherwise time and canter time are integer-divided by 60, so 3725
     * becomes 62 and the remainder is dropped.
     */
    private fun buildSummaryText(notificationData: NotificationData?): String {
        return if (notificationData != null) {
            // Distance in kilometres with one decimal
            val distance = notificationData.distance.toInt() / 1000.0
            val format: NumberFormat = DecimalFormat("#.#")
            val distanceString = if (distance == 0.0) "0" else format.format(distance)
            val actualDistanceString = App.getAppContext().getString(
                    R.string.unit_kilometers_short_num,
                    distanceString
            )

            val actualTimeStr = App.getAppContext().getString(
                    R.string.general_minutes_short,
                    (notificationData.time.toInt() / 60)
            )

            val actualCanterTimeStr = App.getAppContext().getString(
                    R.string.general_minutes_short,
                    (notificationData.canterTime.toInt() / 60)
            )
            App.getAppContext().getString(
                    R.string.notifications_training_summary_text,
                    actualTimeStr,
                    actualDistanceString,
                    actualCanterTimeStr
            )
        } else {
            App.getAppContext().getString(R.string.notifications_basic_training_summary_text)
        }
    }

    /**
     * An empty list gives zero totals with the given name, which still yields the full summary
     * text with zero values.
     */
    fun summarizeTrainings(trainings: List<CalendarTraining>, name: String): NotificationData {
        val summary = NotificationData()
        summary.name = name

        for (training in trainings) {
            summary.canterTime += training.canter.time
            summary.nrOfTrainings += 1
            summary.rightTurns += training.total.rightTurnsDuration
            summary.leftTurns += training.total.leftTurnsDuration
            summary.distance += training.total.distance
            summary.time += training.total.time
        }

        return summary
    }

    /**
     * Fetches from startDate up to now. Items without a training are dropped, and a null fetch
     * result gives a null summary. A missing first name becomes an empty string.
     */
    private suspend fun fetchSummary(startDate: DateTime): Pair<String?, NotificationData?> {
        val name = DataCache.getInstance().userData?.firstName ?: ""

        val startInstant = startDate.toDate()
        val endInstant = Date()

        val calendarItems = TrainingSync2().fetchCalendarItems(null, startInstant, endInstant, true)

        val summary: NotificationData? = calendarItems?.let { items ->
            val trainings = items.mapNotNull { item ->
                item.training
            }
            summarizeTrainings(trainings, name)
        }

        return Pair(name, summary)

    }


    override fun onReceive(context: Context, intent: Intent) {
        val collectSummaryScope = CoroutineScope(Dispatchers.Default)
        // goAsync keeps the broadcast alive until the fetches and the post are done.
        val pendingResult = goAsync()
        collectSummaryScope.launch {
            if (!NotificationType.WeeklySummary.isEnabled) {
                pendingResult?.finish()
                return@launch
            }

            // Seven days back from the current moment, not the start of a calendar week.
            val startDate = DateTime().minusDays(7)
            val summaryResult = fetchSummary(startDate)

            val name = summaryResult.first
            val summary = summaryResult.second

            val title = context.getString(R.string.notifications_basic_training_summary_title, name)
            val text = buildSummaryText(summary)
            val intent = TabActivity.createDefaultIntent(context, TabFragment.TRENDS)
            val contentIntent = PendingIntent.getActivity(
                    context, 0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
            )

            // These four arguments match the primary constructor, so senderName is null and
            // postNotification uses buildNotification. The multilineText true below lets the
            // expanded view show the whole summary.
            val notificationMessage = NotificationHelper.NotificationMessage(
                    title,
                    text,
                    BitmapFactory.decodeResource(context.resources, R.drawable.equilab_logo_512_512),
                    contentIntent
            )

            val notificationHelper = NotificationHelper(context)
            val unseenCountProvider = UnseenCountProvider()

            // The notification is posted only when a count comes back. A null count means this
            // broadcast posts nothing.
            val count = unseenCountProvider.fetchUnseenNotificationCount()
            if (count !== null) {
                notificationHelper.postNotification(notificationMessage, NotificationType.WeeklySummary, count, null, true)
            }
            pendingResult?.finish()
        }
    }

}
