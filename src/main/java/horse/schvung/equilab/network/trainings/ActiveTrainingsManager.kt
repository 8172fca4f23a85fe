/*
 * Loads a user's or horse's trainings for the selected trends period and pushes the result to
 * registered callbacks. `reload` notifies completions with null, cancels earlier work, then picks
 * one of two sources. One is a coroutine read through `NonPremiumTrendsTrainingsReader`; the other
 * is a live Firestore listener on the `calendarItems` subcollection, whose snapshots
 * `loadTrainingsFromSnapshot` turns into `Training` objects. Both paths set `loading` to false and
 * store `trainings`, then call completions and empty listeners. Both also update the date range
 * held by `App` and emit `trendsPeriodChanged` to React Native. One shared instance is handed out
 * through the companion object.
 */
package horse.schvung.equilab.network.trainings

import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.TrendsPeriod
import callbacks.WeeklyListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import horse.schvung.equilab.models.CalendarItem
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.ReactCommunicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import training.Training
import java.util.Calendar
import java.util.Date

class ActiveTrainingsManager {

    /**
     * Callback for training results; `onComplete` gets null when a reload starts and the fetched
     * list once data arrives.
     */
    interface Completion {
        fun onComplete(trainings: List<Training>?)
    }

    /**
     * Registrations of the live Firestore snapshot listeners, removed in `cancelSubscriptions`
     * when a reload starts.
     */
    private val listeners: MutableList<ListenerRegistration> = ArrayList()
    /**
     * Latest result, replaced as a whole on each delivery; it starts as an empty list.
     */
    var trainings: List<Training>? = ArrayList()
    /**
     * Each of these is called with true when the latest result is null or empty, and with false
     * otherwise.
     */
    val emptyListeners: MutableList<(Boolean) -> Unit> = ArrayList()
    /**
     * Starts as true, is set to true again by `reload`, and turns false only when a result is
     * delivered.
     */
    var loading = true

    val weeklyListeners: MutableList<WeeklyListener> = ArrayList()
    private val completions: MutableList<Completion> = ArrayList()
    /**
     * Decides which date range is queried, and whether the total-period branch runs.
     */
    var period: TrendsPeriod = TrendsPeriod.Weekly
    /**
     * The running coroutine read, kept so that a later reload can cancel it.
     */
    private var job: Job? = null

    companion object {
        private var instance: ActiveTrainingsManager? = null

        /**
         * Lazily creates the shared manager on first access; later calls return the same object.
         */
        fun getOrCreate(): ActiveTrainingsManager =
            instance ?: ActiveTrainingsManager().also { instance = it }
        fun getInstance() = getOrCreate()

        /**
         * Rebuilds `downloadedList` from one snapshot, sets the total-period range, emits the
         * period event and hands on a copy without duplicate ids. The list is reused across
         * snapshots of one listener.
         */
        private fun loadTrainingsFromSnapshot(
            downloadedList: MutableList<Training>,
            manager: ActiveTrainingsManager,
            downloadedTrainings: (List<Training>) -> Unit,
            snapshot: QuerySnapshot?,
            e: FirebaseFirestoreException?,
        ) {
            // On a listener error nothing is delivered, so callers keep their previous data and
            // `loading` stays as it was.
            if (e != null) {
                return
            }

            // When there is no snapshot and no error, `downloadedList` is not cleared and its
            // earlier contents are delivered again.
            if (snapshot != null) {
                val documentSnapshots = snapshot.documents
                downloadedList.clear()
                for (ds in documentSnapshots) {
                    if (!ds.exists()) continue
                    val t = Training()
                    val trainingId = ds.get("trainingId")
                    try {
                        val calendarItem = ds.toObject(CalendarItem::class.java)
                        // A document is skipped silently when its `trainingId` is not a String or
                        // when it has no nested training.
                        if (trainingId is String && calendarItem != null) {
                            val calendarTraining = calendarItem.training
                            if (calendarTraining != null) {
                                t.date = calendarItem.date
                                t.total = calendarTraining.total
                                t.walk = calendarTraining.walk
                                t.trot = calendarTraining.trot
                                t.canter = calendarTraining.canter
                                t.tolt = calendarTraining.tolt
                                t.id = trainingId
                                t.user = calendarItem.userId
                                t.horse = calendarItem.horseId
                                t.trainingTypes = calendarTraining.trainingTypes
                                t.ground = calendarTraining.ground
                                t.horsePerformance = calendarTraining.horsePerformance
                                t.riderPerformance = calendarTraining.riderPerformance
                                downloadedList.add(t)

                                // Report trainings dated in the future
                                if (t.date.compareTo(Timestamp.now()) > 0) {
                                    CrashReporter.recordNonFatal(
                                        Throwable("Training date in future"),
                                        mapOf(
                                            "date" to t.date,
                                            "Current date from calendar" to Date(Calendar.getInstance().timeInMillis)
                                        )
                                    )
                                }
                            }
                        }
                    } catch (exception: Exception) {
                        // A document that fails to convert is reported with its id and skipped,
                        // and the remaining documents are still read.
                        exception.printStackTrace()
                        CrashReporter.recordNonFatal(
                            Throwable("Could not deserialize object", exception),
                            mapOf("calendarItemId" to ds.id)
                        )
                    }
                }
            }

            if (manager.isTotalPeriod) {
                // The range starts at the earlier of the first training and the creation date
                val minDate = manager.earliestDate
                // With no active horse date and no cached user date, the range is left unchanged.
                if (minDate != null) {
                    var firstItemDate: DateTime? = null
                    if (downloadedList.isNotEmpty()) {
                        // The listener's query is ordered by date, so the first entry is the
                        // earliest training.
                        firstItemDate = DateTime(downloadedList.first().date.toDate())
                    }
                    // If the first training is ten days older than the creation date, the range
                    // starts at that training; otherwise it starts at the creation date.
                    val startDate = if (firstItemDate != null && firstItemDate.isBefore(minDate)) firstItemDate else minDate
                    // The range ends at the last millisecond of the current day.
                    val endDate = DateTime(Calendar.getInstance().timeInMillis).withTime(23, 59, 59, 999)
                    App.getInstance().setStartDate(startDate)
                    App.getInstance().setEndDate(endDate)
                }
            }
            manager.sendPeriodChangedEvent()

            // Keeps the first training seen for each id, so ids a, b, a produce a and b.
            val seen = HashSet<String?>()
            val unique = ArrayList<Training>()
            for (t in downloadedList) {
                if (seen.add(t.id)) {
                    unique.add(t)
                }
            }

            downloadedTrainings.invoke(unique.toList())
        }
    }

    /**
     * Completions hear null before any new data arrives, which lets them clear stale results while
     * loading.
     */
    fun reload(userId: String?) {
        for (completion in completions) {
            completion.onComplete(null)
        }

        loading = true
        cancelSubscriptions()

        // The coroutine read is used when the repackaging flag is on and the user has no premium;
        // otherwise a Firestore listener is attached.
        if (usesPremiumFetch()) {
            job = fetchNonPremiumTrainings()
        } else {
            fetchPremiumTrainings(userId)
        }
    }

    fun addEmptyListener(isEmptyListener: (Boolean) -> Unit) {
        emptyListeners.add(isEmptyListener)
    }

    fun addWeeklyListener(isWeeklyListener: WeeklyListener) {
        weeklyListeners.add(isWeeklyListener)
    }

    fun addCompletion(completion: Completion) {
        completions.add(completion)
    }

    fun removeCompletion(completion: Completion) {
        completions.remove(completion)
    }

    /**
     * Detaches every stored snapshot listener and cancels any coroutine read in progress, so
     * earlier sources stop delivering.
     */
    private fun cancelSubscriptions() {
        for (listener in listeners) {
            listener.remove()
        }
        job?.cancel()
    }

    private fun fetchNonPremiumTrainings(): Job {
        // Runs on the IO dispatcher, so completions and empty listeners are called on a background
        // thread here.
        return CoroutineScope(Dispatchers.IO).launch {
            try {
                val periodRange = period.toNonPremiumPeriod()
                val periodTrainings = NonPremiumTrendsTrainingsReader().getTrainings(periodRange)

                loading = false
                trainings = periodTrainings.toList()
                // Each end of the returned range is applied only when it is present, and the other
                // end of the stored range is kept.
                periodRange?.first?.let { App.getInstance().setStartDate(it) }
                periodRange?.second?.let { App.getInstance().setEndDate(it) }
                sendPeriodChangedEvent()

                for (completion in completions) {
                    completion.onComplete(trainings)
                }
                for (emptyListener in emptyListeners) {
                    emptyListener.invoke(trainings.isNullOrEmpty())
                }
                // Clears the handle only after a successful delivery; after an exception the
                // result is recorded, no listeners are called and `loading` stays true.
                job = null
            } catch (e: Exception) {
                CrashReporter.recordNonFatal(e)
            }
        }
    }

    private fun fetchPremiumTrainings(userId: String?) {
        // A null or empty id falls back to the signed-in user.
        val userIdConst = userId.takeUnless { it.isNullOrEmpty() } ?: AppUtils.getCurrentUserId()
        val startDate = App.getInstance().getStartDate().toDate()
        val endDate = App.getInstance().getEndDate().toDate()
        // A given id points to a horse, otherwise the current user is read
        val col = if (userId != null) "horses" else "users"
        // Without any id, no query is made and no callback runs; the cached user id is only
        // written to the crash log.
        if (userIdConst != null) {
            val baseQuery = FirebaseFirestore
                .getInstance()
                .collection(col)
                .document(userIdConst)
                .collection("calendarItems")
                .orderBy("date")

            // Total period reads every item; other periods bound the date-ordered query, inclusive
            // at both ends, by the range stored in `App`.
            val query =
                if (isTotalPeriod) baseQuery
                else baseQuery.startAt(startDate).endAt(endDate)

            listenToQuery(query) { downloadedTrainings ->
                loading = false
                trainings = downloadedTrainings
                for (completion in completions) {
                    completion.onComplete(downloadedTrainings)
                }
                for (event in emptyListeners) {
                    event.invoke(trainings.isNullOrEmpty())
                }
            }
        } else {
            val userCacheData = DataCache.getInstance().getUserData()
            if (userCacheData != null) {
                CrashReporter.log("UserInfoID " + userCacheData.id)
            }
            CrashReporter.recordNonFatal(Throwable("UserId is null in ActiveTrainingsManager"))
        }
    }

    /**
     * Active horse creation date takes priority over the user's creation date, and the value is
     * null when neither is known.
     */
    val earliestDate: DateTime?
        get() {
            val activeHorseDate = ActiveHorseHandler.getActiveHorse()?.let { it.createAtAsDateTime() }
            if (activeHorseDate != null) {
                return activeHorseDate
            }

            val userDate = DataCache.getInstance().getUserData()?.createdAt
            if (userDate != null) {
                return DateTime(userDate.toDate())
            }

            return null
        }

    val isTotalPeriod: Boolean
        get() = period == TrendsPeriod.Total

    /**
     * True only when the repackaging flag is enabled and the user lacks premium.
     */
    private fun usesPremiumFetch(): Boolean =
        FeatureFlag.PREMIUM_REPACKAGING.enabled() && AppUtils.hasPremium().not()

    /**
     * Does nothing when React Native has no current context; a period without an id is sent as the
     * weekly id.
     */
    private fun sendPeriodChangedEvent() {
        val reactInstanceManager =
            App.getInstance().reactNativeHost.reactInstanceManager
        val reactContext = reactInstanceManager.currentReactContext ?: return

        val params: WritableMap = Arguments.createMap()
        val periodId = period.id ?: TrendsPeriod.Weekly.id
        params.putString("periodType", periodId)

        ReactCommunicator()
            .ReactCommunicatorModule(ReactApplicationContext(reactContext))
            .sendEvent(reactContext, "trendsPeriodChanged", params)
    }

    private fun listenToQuery(
        query: Query,
        callback: (List<Training>) -> Unit,
    ) {
        // One buffer per listener, reused by `loadTrainingsFromSnapshot` on every snapshot.
        val downloadedTrainings: MutableList<Training> = ArrayList()
        val listener = query.addSnapshotListener { snapshot, error ->
            loadTrainingsFromSnapshot(
                downloadedTrainings,
                this@ActiveTrainingsManager,
                callback,
                snapshot,
                error,
            )
        }

        // Stored so that `cancelSubscriptions` can detach this listener on the next reload.
        listeners.add(listener)
    }
}
