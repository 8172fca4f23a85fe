/*
 * Turns a training's semicolon-separated stride and filtered-location files into a
 * TrainingSession, and decodes a training's JSON summary into a Training. parseDetailedTraining
 * reads strides, then locations, then hands both to createDetailedTraining, which stores them and
 * lets assignSpeeds copy location speeds onto strides. Both CSV readers first map header names to
 * column indexes, then parse each row's cells through parseDoubleOrNull and skip rows that lack
 * required values. parseTrainingFile decodes the JSON leniently, normalises its times with
 * clampNegativeTimes, and reports failures to Crashlytics instead of throwing.
 */
package app.training

import com.google.firebase.crashlytics.FirebaseCrashlytics
import headers.LocationHeaders
import headers.StepHeaders
import java.io.File
import java.io.IOException
import java.text.ParseException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import location.stride.LocationCustom
import training.GaitData as GaitStats
import training.LatLongPoint
import training.Training
import training.TrainingPoint
import training.TrainingSession

class TrainingFileParser {
    /**
     * Builder action passed to Json so that JSON keys with no matching Training property are
     * skipped instead of failing the decode.
     */
    private object JsonConfig : (JsonBuilder) -> Unit {
        override fun invoke(builder: JsonBuilder) {
            builder.ignoreUnknownKeys = true
        }
    }

    @JvmField
    val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    /**
     * A missing or empty file yields an empty list from its reader, so the session can have no
     * strides or no locations without an exception.
     */
    fun parseDetailedTraining(fileSteps:File, fileLocationsFiltered:File, trainingId: String) : TrainingSession {
        val strides = readStrides(fileSteps)
        val locations = loadFilteredLocations(fileLocationsFiltered)
        return createDetailedTraining(strides, locations, trainingId)
    }

    fun createDetailedTraining(strides:List<TrainingPoint>, locationsFiltered:List<LatLongPoint>, trainingId: String) : TrainingSession {
        val training = TrainingSession()
        training.id = trainingId
        training.latlong=locationsFiltered.toMutableList()
        training.training_points = strides.toMutableList()
        // Runs after training_points is assigned because it writes a speed into each of those
        // points.
        assignSpeeds(training)
        return training
    }

    /**
     * Each LocationHeaders value whose id appears among the ";"-split names maps to that name's
     * first index; ids absent from the header are left out of the map, so their values are never
     * read. Names are not trimmed, so a name with surrounding spaces does not match. For example,
     * an id that is the third name maps to 2.
     */
    fun mapLocationColumns(headerLine: String): Map<LocationHeaders, Int> {
        val mapping = mutableMapOf<LocationHeaders, Int>()
        val headers = headerLine.split(";")

        for (field in LocationHeaders.values()) {
            if (field.id in headers) {
                mapping[field] = headers.indexOf(field.id)
            }
        }
        return mapping
    }

    /**
     * Same header-to-index mapping as mapLocationColumns, for StepHeaders.
     */
    fun mapStrideColumns(headerLine: String): Map<StepHeaders, Int> {
        val mapping = mutableMapOf<StepHeaders, Int>()
        val headers = headerLine.split(";")

        for (field in StepHeaders.values()) {
            if (field.id in headers) {
                mapping[field] = headers.indexOf(field.id)
            }
        }
        return mapping
    }

    /**
     * Keeps the order and count of readLocations, converting each row via setWithLocationCustom.
     */
    fun loadFilteredLocations(file: File): List<LatLongPoint> {
        val result = mutableListOf<LatLongPoint>()
        readLocations(file).forEach {
            val location = LatLongPoint()
            location.setWithLocationCustom(it)
            result.add(location)
        }

        return result
    }

    /**
     * The first line is the header and every later line is a row. Each row's Time is an increment
     * added to a running total, and the total is stored as the location's time; increments 1.0,
     * 0.5, 2.0 give times 1.0, 1.5, 3.5.
     */
    fun readLocations(file: File): List<LocationCustom> {
        val locations = mutableListOf<LocationCustom>()
        if(!file.exists()) return locations
        val lines = file.readLines()
        if (lines.isEmpty()) return locations
        val headerLine = lines[0]
        val columnMapping = mapLocationColumns(headerLine)
        var totalTime=0.0

        lines.drop(1).forEach { line ->
            val columns = line.split(";")

            // A cell past the end of a short row, or text that is not a number, becomes null here.
            val data = columnMapping.mapValues { (_, columnIndex) ->
                val columnData = columns.getOrNull(columnIndex)
                parseDoubleOrNull(columnData)
            }.toMutableMap()

            // A row without a Time value is skipped and adds nothing to the total; if the header
            // has no Time column, every row is skipped.
            if (data[LocationHeaders.Time] == null) return@forEach

            // This runs before the position check, so a row dropped for a missing position still adds its increment.
            totalTime += data[LocationHeaders.Time]!!

            // Latitude and longitude are required; every other field may be absent and is passed
            // on as null.
            if (data[LocationHeaders.Latitude] == null || data[LocationHeaders.Longitude] == null) return@forEach

            locations.add(LocationCustom(
                accuracy = data[LocationHeaders.Accuracy]?.toFloat(),
                speed = data[LocationHeaders.Speed]?.toFloat(),
                latitude = data[LocationHeaders.Latitude]!!,
                longitude = data[LocationHeaders.Longitude]!!,
                time = totalTime,
                altitude = data[LocationHeaders.Altitude],
                bearing = data[LocationHeaders.Course]?.toFloat(),
                verticalAccuracyMeters = data[LocationHeaders.VerticalAccuracy]?.toFloat(),
                gait = data[LocationHeaders.Gait]
            ))
        }

        return locations
    }

    /**
     * Unlike readLocations, Time is stored as given rather than summed. A row needs Gait, Time and
     * Duration, or it is skipped.
     */
    fun readStrides(file: File): List<TrainingPoint> {
        val result = mutableListOf<TrainingPoint>()
        if(!file.exists()) return result
        val lines = file.readLines()
        if (lines.isEmpty()) return result
        val headerLine = lines[0]
        val columnMapping = mapStrideColumns(headerLine)

        lines.drop(1).forEach { line ->
            val columns = line.split(";")

            val data = columnMapping.mapValues { (_, columnIndex) ->
                val columnData = columns.getOrNull(columnIndex)
                parseDoubleOrNull(columnData)
            }.toMutableMap()

            if (data[StepHeaders.Gait] == null || data[StepHeaders.Time] == null || data[StepHeaders.Duration] == null) return@forEach

            val point = TrainingPoint()
            point.timestamp = data[StepHeaders.Time]!!
            // toInt truncates toward zero, so a gait cell of 2.9 becomes 2.
            point.gait = data[StepHeaders.Gait]!!.toInt()
            point.duration = data[StepHeaders.Duration]!!
            result.add(point)
        }

        return result
    }

     /**
      * Returns null when reading or decoding fails. Each exception type is reported with its own
      * message, and the general branch also logs the file name and its full text.
      */
     fun parseTrainingFile(file:File): Training? {
        var training: Training? = null
        try {
            training = Json(builderAction = JsonConfig).decodeFromString<Training>(file.readText())
            clampNegativeTimes(training)
        } catch (ex: IOException) {
            crashlytics.recordException(Throwable("Exception in training file parser", ex))
        } catch (ex: ParseException) {
            crashlytics.recordException(Throwable("Exception in training file parser 2", ex))
        } catch (ex: Exception) {
            crashlytics.log("FileName: " + file.name)
            crashlytics.log("FileText: " + file.readText())
            crashlytics.log("FileTextCount: " + file.readText().length)
            crashlytics.log("Exception: " + ex.message)
            crashlytics.recordException(Throwable("Exception in training file parser 3", ex))
        }
        return training
    }

    /**
     * Walks both lists once, moving only forward, so strides and locations must each be in
     * ascending timestamp order. Each stride gets the `s` of the last location whose timestamp is
     * strictly earlier, and a null `s` keeps the earlier speed. With locations at t=1 (s=2), t=3
     * (s=null) and t=5 (s=4), a stride at t=4 gets 2 and a stride at t=6 gets 4. A stride at t=1
     * gets 0, because no location is earlier.
     */
    fun assignSpeeds(detailedTraining: TrainingSession) {
        val locations = detailedTraining.nonNanLatlongs
        var locationIndex = 0
        var speed = 0.0f
        detailedTraining.training_points.forEach { strideCustom ->
            while (locations != null && locations!!.size > locationIndex && locations!![locationIndex].timestamp < strideCustom.timestamp) {
                if (locations!![locationIndex].s != null) {
                    speed = locations!![locationIndex].s!!
                }
                locationIndex++
            }

            strideCustom.speed = speed.toDouble()
        }
    }

    /**
     * Replaces a NaN or negative time with 0 in both the *New statistics and the nullable older
     * ones.
     */
    fun clampNegativeTimes(training: Training) {
        if (training.totalNew.time.isNaN() || training.totalNew.time < 0) training.totalNew.time = 0.0
        if (training.walkNew.time.isNaN() || training.walkNew.time < 0) training.walkNew.time = 0.0
        if (training.trotNew.time.isNaN() || training.trotNew.time < 0) training.trotNew.time = 0.0
        if (training.canterNew.time.isNaN() || training.canterNew.time < 0) training.canterNew.time = 0.0
        if (training.toltNew.time.isNaN() || training.toltNew.time < 0) training.toltNew.time = 0.0
        if (training.unknownNew.time.isNaN() || training.unknownNew.time < 0) training.unknownNew.time = 0.0
        if (training.standNew.time.isNaN() || training.standNew.time < 0) training.standNew.time = 0.0
        if (training.jumpsNew.time.isNaN() || training.jumpsNew.time < 0) training.jumpsNew.time = 0.0
        // Missing older statistics are filled in before their times are checked, which the !!
        // accesses below rely on.
        if (training.tolt == null) training.tolt = GaitStats()
        if (training.canter == null) training.canter = GaitStats()
        if (training.walk == null) training.walk = GaitStats()
        if (training.trot == null) training.trot = GaitStats()
        if (training.unknown == null) training.unknown = GaitStats()
        if (training.stand == null) training.stand = GaitStats()
        if (training.jumps == null) training.jumps = GaitStats()
        if (training.total.time.isNaN() || training.total.time < 0) training.total.time = 0.0
        if (training.walk!!.time.isNaN() || training.walk!!.time < 0) training.walk!!.time = 0.0
        if (training.trot!!.time.isNaN() || training.trot!!.time < 0) training.trot!!.time = 0.0
        if (training.canter!!.time.isNaN() || training.canter!!.time < 0) training.canter!!.time = 0.0
        if (training.tolt!!.time.isNaN() || training.tolt!!.time < 0) training.tolt!!.time = 0.0
        if (training.unknown!!.time.isNaN() || training.unknown!!.time < 0) training.unknown!!.time = 0.0
        if (training.stand!!.time.isNaN() || training.stand!!.time < 0) training.stand!!.time = 0.0
        if (training.jumps!!.time.isNaN() || training.jumps!!.time < 0) training.jumps!!.time = 0.0
    }

    /**
     * A null input returns null through the safe call without logging; text that is not a number
     * returns null after a Crashlytics report, one report per bad cell.
     */
    fun parseDoubleOrNull(input: String?): Double? {
        try {
            return input?.toDouble()
        } catch (ex: NullPointerException) {
            crashlytics.log("Error message"+ex.message)
            crashlytics.recordException(Throwable("TrainingFileParser NullPointerException"))
        } catch (ex: NumberFormatException) {
            crashlytics.log("Error message"+ex.message)
            crashlytics.recordException(Throwable("TrainingFileParser numberformatexception"))
        }
        return null

    }

}
