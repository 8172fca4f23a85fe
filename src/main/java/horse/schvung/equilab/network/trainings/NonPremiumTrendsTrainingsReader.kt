/*
 * Builds sample trainings from a bundled asset for trends screens. getTrainings reads the whole
 * asset as UTF-8 and expands letter codes into runs of commas with expandLetterCodes. It then
 * splits the text into rows on ";" and columns on ",", and maps each row onto a Training through
 * the parse helpers. When a period is given, it keeps only trainings that lie fully inside it. Any
 * read or parse failure is reported to CrashReporter and yields an empty list.
 */
package horse.schvung.equilab.network.trainings

import com.google.firebase.Timestamp
import horse.schvung.equilab.models.enums.GroundType
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.network.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import org.joda.time.ReadableInstant
import app.lannetro.CrashReporter
import org.joda.time.Instant
import training.Training
import java.time.LocalDate
import java.util.Date

class NonPremiumTrendsTrainingsReader {
    suspend fun getTrainings(period: Pair<DateTime, ReadableInstant>?): List<Training> {
        // The asset is read in one call sized by available(), on the IO dispatcher; a read failure
        // turns into an empty string.
        val rawFileContent = withContext(Dispatchers.IO) {
            try {
                val inputStream = App.getInstance().resources.assets.open("nonPremiumTrendsTrainings")
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()

                buffer.toString(Charsets.UTF_8)
            } catch (e: Exception) {
                CrashReporter.recordNonFatal(e)

                ""
            }
        }

        if (rawFileContent.isEmpty())
            return listOf()

        // For example, "05-12,2c9" expands to "05-12,2,,,9", giving columns ["05-12", "2", null,
        // null, "9"]: empty columns become null so the getOrNull defaults below apply.
        val trainingsRows = this.expandLetterCodes(rawFileContent)
            .split(";")
            .map {
                it
                    .split(",")
                    .map { columnValue ->
                        columnValue.ifEmpty { null }
                    }
            }

        // One bad row throws here and, through the catch, empties the whole result rather than
        // dropping just that row.
        try {
            val trainings = trainingsRows.map {
                val training = Training()

                // Column 0 is required. A row whose first column is empty, such as the empty row
                // after a trailing ";", makes !! throw.
                training.date = Timestamp(parseMonthDate(it[0]!!))
                training.trainingTypes = parseTrainingTypes(it.getOrNull(1))
                // Columns 2 to 18 are durations and distances; missing or empty ones default to
                // 0.0.
                training.total.time = it.getOrNull(2)?.toDouble() ?: 0.0
                training.total.distance = it.getOrNull(3)?.toDouble() ?: 0.0
                training.total.trailDistance = it.getOrNull(4)?.toDouble() ?: 0.0
                training.total.leftTurnsDuration = it.getOrNull(5)?.toDouble() ?: 0.0
                training.total.rightTurnsDuration = it.getOrNull(6)?.toDouble() ?: 0.0
                training.walk.time = it.getOrNull(7)?.toDouble() ?: 0.0
                training.walk.leftTurnsDuration = it.getOrNull(8)?.toDouble() ?: 0.0
                training.walk.rightTurnsDuration = it.getOrNull(9)?.toDouble() ?: 0.0
                training.trot.time = it.getOrNull(10)?.toDouble() ?: 0.0
                training.trot.leftTurnsDuration = it.getOrNull(11)?.toDouble() ?: 0.0
                training.trot.rightTurnsDuration = it.getOrNull(12)?.toDouble() ?: 0.0
                training.canter.time = it.getOrNull(13)?.toDouble() ?: 0.0
                training.canter.leftTurnsDuration = it.getOrNull(14)?.toDouble() ?: 0.0
                training.canter.rightTurnsDuration = it.getOrNull(15)?.toDouble() ?: 0.0
                training.tolt.time = it.getOrNull(16)?.toDouble() ?: 0.0
                training.tolt.leftTurnsDuration = it.getOrNull(17)?.toDouble() ?: 0.0
                training.tolt.rightTurnsDuration = it.getOrNull(18)?.toDouble() ?: 0.0
                // Column 19 is a GroundType index; a missing value means index 0, the first entry.
                training.ground = toGroundType(it.getOrNull(19)?.toInt() ?: 0)
                training.horsePerformance = it.getOrNull(20)?.toInt() ?: 0
                training.riderPerformance = it.getOrNull(21)?.toInt() ?: 0

                return@map training
            }

            if (period == null) {
                return trainings
            }

            return trainings.filter {
                val trainingStartDate = DateTime(it.date.toDate())
                // Adds total.time as milliseconds, since withDurationAdded scales the long by 1.
                // The training passes only if it starts at or after period.first and ends at or
                // before period.second.
                val trainingFinishedDate = trainingStartDate.withDurationAdded(it.total.time.toLong(), 1)

                val exceedsPeriodStart = period.first.compareTo(trainingStartDate) <= 0
                val doesNotExceedPeriodEnd = trainingFinishedDate.compareTo(period.second) <= 0

                return@filter exceedsPeriodStart && doesNotExceedPeriodEnd
            }
        } catch (e: Exception) {
            CrashReporter.recordNonFatal(e)
            return listOf()
        }
    }

    // Each lowercase letter stands for a run of commas: 'a' = 1, 'b' = 2, ... 'z' = 26.
    fun expandLetterCodes(str: String): String {
        var result = ""

        // For example, "1b3" becomes "1,,3", because 'b' yields two commas.
        str.forEachIndexed { index, c ->
            if (c.code >= 'a'.code && c.code <= 'z'.code) {
                val commasCount = c.code - 'a'.code + 1
                val commas = ",".repeat(commasCount)

                result += commas
            }
            else result += c
        }

        return result
    }

    fun toGroundType(groundTypeInt: Int): String? {
        // Uses the number as an index into entries; an out-of-range index gives null instead of
        // throwing.
        return GroundType.entries.getOrNull(groundTypeInt)?.getId()
    }

    fun parseMonthDate(monthDateString: String): Date {
        val monthDateSplitted = monthDateString.split("-")

        val currentYear = LocalDate.now().year
        val month = monthDateSplitted[0]
        val day = monthDateSplitted[1]

        // The year is always the current one, and the time is midnight UTC. Input without a "-"
        // throws on monthDateSplitted[1].
        return Instant.parse("$currentYear-$month-${day}T00:00:00Z").toDate()
    }

    fun parseTrainingTypes(trainingTypesString: String?): HashMap<String, Boolean>? {
        if (trainingTypesString == null)
            return null

        val trainingTypesIds = trainingTypesString.split("-")

        // Ids are 1-based, so "1-3" maps to entries[0] and entries[2], each set to true.
        // Non-numeric parts are dropped, duplicates collapse into one key, and 0 or a too-large id
        // throws.
        val trainingTypes = trainingTypesIds
            .map {
                return@map it
                    .toIntOrNull()
                    ?.let { trainingTypeId ->
                        return@let TrainingType.entries[trainingTypeId - 1]
                    }
            }
            .filterNotNull()
            .associateBy({ it.id }, { true })

        return HashMap(trainingTypes)
    }
}
