/*
 * Models a horse profile that is stored in the Firestore "horses" collection and serialized with
 * kotlinx, with its timestamps going through a custom serializer. Computed members derive a
 * display name, an Icelandic check and a Joda creation time from the raw fields. A nested enum
 * maps stored gender ids to localized labels. Companion helpers hand out the collection and
 * per-horse document references, so callers never spell out the collection path themselves.
 */
package horse.schvung.equilab.models

import android.content.Context
import app.lannetro.CrashReporter
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.FirebaseFirestore
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.HorseCategory
import kotlinx.serialization.Serializable
import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType
import training.StrideEstimate
import java.util.Calendar

@Serializable
data class Horse(
    var id: String = "",
    var name: String? = null,
    var nickname: String? = null,
    var ownerId: String? = null,
    var note: String? = null,
    @Serializable(with = TimestampSerializer::class)
    var birthDate: Timestamp? = null,
    var horseBreed: String? = null,
    var sharedHorse: Boolean? = false,
    var weight: Double? = null,
    var toolWeight: Double? = null,

    var type: Int? = null,
    var bred: Int? = null,
    var discipline: Int? = null,

    var category: String? = null,
    var picture: String? = null,
    var trainings: HashMap<String, Boolean>? = HashMap(),
    var strideEstimations: HashMap<String, StrideEstimate>? = HashMap(),
    var ageInMonths: Int? = null,
    @Serializable(with = TimestampSerializer::class)
    var createdAt: Timestamp? = null,
    var stableId: String? = null
) {

    constructor(id: String) : this() {
        this.id = id

        // Whole months between the birth date and now
        val months = PeriodType.months()
        val birthDate = this.birthDate?.toDate()?.time?.let { DateTime(it) }
        val currentDate = DateTime(Calendar.getInstance().timeInMillis)

        ageInMonths = birthDate?.let { Period(it, currentDate, months).months }
    }

    /**
     * The getter never reads the backing field, so assigning this property has no effect on what
     * it returns. It picks the nickname if that is non-empty and otherwise falls back to the name;
     * for example, nickname "" and name "Bella" gives "Bella", and if both are empty the result is
     * null.
     */
    var nameOrNickname: String? = null
        get() {
            var result = nickname;
            if (result.isNullOrEmpty()) result = name;
            return if(result.isNullOrEmpty()) null else result;
        }


    /**
     * Accepts both the enum's id and the literal "Icelandic", so records that stored either form
     * match.
     */
    val isIcelandic: Boolean
        get() = this.category == HorseCategory.Icelandic.getId() || this.category == "Icelandic"

    @Exclude
    fun createAtAsDateTime(): DateTime? {
        val valueOrNull = this.createdAt
        if (valueOrNull == null) {
            CrashReporter.recordNonFatal(Throwable("Horse createdAt null"))
            return null
        }
        return try {
            DateTime(valueOrNull.toDate())
        } catch (e: Exception) {
            CrashReporter.recordNonFatal(
                Throwable("Could not convert horse created at to DateTime", e),
                mapOf("createdAt" to valueOrNull)
            )
            null
        }
    }

    /**
     * The ids 0, 1 and 2 match the declaration order.
     */
    enum class HorseGender(val id: Int, val eventName: String) {
        Mare(0, "Mare"),
        Gelding(1, "Gelding"),
        Stallion(2, "Stallion");

        fun getTranslated(context: Context): String {
            val resId = when (this) {
                Mare -> R.string.edit_horse_mare
                Gelding -> R.string.edit_horse_gelding
                Stallion -> R.string.edit_horse_stallion
            }
            return context.getString(resId)
        }

        companion object {
            /**
             * The list follows declaration order, so a label's index equals its gender's id.
             */
            fun getAllTranslated(context: Context): List<String> {
                return values().map { it.getTranslated(context) }
            }

            /**
             * Returns null for any id outside 0 to 2.
             */
            fun getById(id: Int): HorseGender? {
                return values().find { it.id == id }
            }
        }
    }


    companion object {
        @JvmStatic
        fun dbRef(): CollectionReference {
            return FirebaseFirestore.getInstance().collection("horses")
        }

        @JvmStatic
        fun documentRef(horseId: String): DocumentReference {
            return dbRef().document(horseId)
        }
    }
}
