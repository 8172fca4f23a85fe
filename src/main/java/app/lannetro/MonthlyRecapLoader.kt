package app.lannetro

import horse.schvung.equilab.models.UserData
import java.util.Date

/**
 * Finds whether the signed-in user has a monthly recap for the current month, the one
 * MonthlyRecapNotifier creates.
 */
class MonthlyRecapLoader {
    /**
     * onAvailable runs, on the main thread, only when such a recap exists. A failed lookup is
     * reported and treated as none.
     */
    fun load(onAvailable: () -> Unit) {
        val userId = AppUtils.currentUserId ?: return
        UserData.documentRef(userId).collection("notifications")
            .whereEqualTo("type", "monthlyRecap")
            .whereGreaterThanOrEqualTo("date", PeriodUtils.startOfMonth(Date()))
            .get()
            .addOnSuccessListener { if (!it.isEmpty) onAvailable() }
            .addOnFailureListener { CrashReporter.recordNonFatal(Throwable("Could not load the monthly recap", it)) }
    }
}
