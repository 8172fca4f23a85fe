/*
 * Calendar entry tying a user, optional horse, note and training data to a Firebase Timestamp
 * date.
 */
package horse.schvung.equilab.models

import com.google.firebase.Timestamp
import java.util.Date

/**
 * Every property has a default, so a no-argument constructor exists; both dates default to
 * construction time.
 */
data class CalendarItem(
    val userId: String = "",
    val horseId: String? = "",
    val date: Timestamp = Timestamp(Date()),
    val note: String? = "",
    val updatedAt: Date = Date(),
    val training: CalendarTraining? = CalendarTraining()
)
