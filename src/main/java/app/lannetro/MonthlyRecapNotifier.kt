/*
 * Creates at most one in-app monthly recap notification per month for the signed-in user.
 * checkAndCreateRecap returns early if the feature flag is off or no user is signed in. Otherwise
 * it asks hasRecapNotification whether a recap is due and, if so, writes one. Firestore task
 * callbacks are turned into suspend calls with suspendCoroutine. Each listener resumes exactly
 * once, on success or failure. Failures are reported to CrashReporter and treated as "no recap".
 */
package app.lannetro

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.FeatureFlag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MonthlyRecapNotifier {
    private fun notificationsRef(userId: String): CollectionReference =
        UserData.documentRef(userId).collection("notifications")

    suspend fun checkAndCreateRecap() {

        if (!FeatureFlag.NOTIFICATION_CENTER_UPDATES.enabled()) {
            return
        }

        val userId = AppUtils.currentUserId ?: return

        val now = Date()

        // Despite its name, a true result means a recap should be created.
        if (!hasRecapNotification(userId, now)) return

        createRecap(userId, now)
    }

    private suspend fun createRecap(userId: String, date: Date) {
        // document() with no argument makes a new reference with a generated id, which is also
        // stored in the document's own "id" field.
        val doc = notificationsRef(userId).document()
        val data = mapOf(
            "id" to doc.id,
            "type" to "monthlyRecap",
            "userId" to userId,
            "date" to PeriodUtils.startOfMonth(date)
        )

        // Suspends until the write finishes; a failed write is reported and then resumes normally,
        // so the caller never sees an error.
        suspendCoroutine<Unit> { cont ->
            doc.set(data).addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    CrashReporter.recordNonFatal(
                        Throwable(
                            "Could not create the in app monthly recap notification",
                            task.exception
                        )
                    )
                }
                cont.resume(Unit)
            }
        }
    }

    // True when this month has no recap notification yet and the user trained more than twice last month.
    private suspend fun hasRecapNotification(userId: String, date: Date): Boolean {
        val firstDateOfMonthCurrent = PeriodUtils.startOfMonth(date)

        // Runs on the IO dispatcher. The coroutine scope is needed by the launch call below.
        return withContext(Dispatchers.IO) {
            suspendCoroutine<Boolean> { cont ->
                notificationsRef(userId).whereEqualTo("type", "monthlyRecap")
                    .whereGreaterThanOrEqualTo("date", firstDateOfMonthCurrent)
                    .get()
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            CrashReporter.recordNonFatal(
                                Throwable(
                                    "Could not determine if monthly recap should be created",
                                    task.exception
                                )
                            )
                            cont.resume(false)
                            return@addOnCompleteListener
                        }

                        // Any recap dated on or after the first of the current month means this
                        // month is already covered.
                        if (!task.result.isEmpty) {
                            cont.resume(false)
                            return@addOnCompleteListener
                        } else {
                            // The training count is a suspend call, so it is started in a new
                            // coroutine in the withContext scope, and that coroutine resumes the
                            // outer continuation.
                            launch {
                                val trainingCount = countTrainingsInPrevMonth(userId, date)

                                // Needs at least three trainings: a count of 3 gives true, while 2
                                // or a failed count of 0 gives false.
                                if (trainingCount > 2) {
                                    cont.resume(true)
                                } else {
                                    cont.resume(false)

                                }
                            }
                        }
                    }
            }
        }
    }

    private suspend fun countTrainingsInPrevMonth(userId: String, date: Date): Int {
        val firstDateOfMonthCurrent = PeriodUtils.startOfMonth(date)
        // Together these form a half-open range: for a date in month M, trainings from the start
        // of M-1 inclusive up to the start of M exclusive.
        val firstDateOfMonthPrev = PeriodUtils.startOfMonth(PeriodUtils.previousMonth(date))

        return withContext(Dispatchers.IO) {
            suspendCoroutine<Int> { cont ->
                FirebaseFirestore.getInstance()
                    .collection("trainings")
                    .whereGreaterThanOrEqualTo("date", firstDateOfMonthPrev)
                    .whereLessThan("date", firstDateOfMonthCurrent)
                    .whereEqualTo("user", userId)
                    .get()
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            CrashReporter.recordNonFatal(
                                Throwable(
                                    "Could not get training count of previous month",
                                    task.exception
                                )
                            )
                            // A failed query counts as zero trainings, which never triggers a
                            // recap.
                            cont.resume(0)
                            return@addOnCompleteListener
                        }

                        // The count is the number of matching documents.
                        cont.resume(task.result.size())
                    }
            }
        }
    }
}
