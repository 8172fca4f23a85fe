/*
 * Turns a measured training value into radar chart data made of a localized label, a value text
 * with a unit, and a score. Each constant carries the key used to find its statistics under
 * "total" in the bundled asset compareData.json. calculateValues goes through getMeanOrVar, which
 * loads and parses the whole asset on every call. Then it builds a NormalDistribution from the two
 * numbers read there. If the asset or its fields cannot be read, both numbers fall back to 0.0.
 */
package horse.schvung.equilab.trainingComparator

import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import java.io.IOException
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject
import sd.NormalDistribution
import app.lannetro.format

/**
 * type is the key looked up inside the "total" object of the asset JSON.
 */
enum class TrainingMetric (private val type: String) {
    CANTER("canterDuration"),
    WALK("walkDuration"),
    TROT("trotDuration"),
    TURNS("turns"),
    TRAININGTIME("duration"),
    DISTANCE("distance");

    /**
     * The score is 100 times the density at trainingMetric of the NormalDistribution built from
     * this metric's "mean" and "std". The value text ends in "km" for DISTANCE and "min" otherwise.
     */
    fun calculateValues(trainingMetric: Double): TrainingComparator.CustomRadarData {
        val meanMetric = getMeanOrVar()
        val probabilityDensity = NormalDistribution(meanMetric.mean, meanMetric.variance)
        val score =  (100 * probabilityDensity.density(trainingMetric)).toFloat()

        return TrainingComparator.CustomRadarData(getPrettyLabel(), trainingMetric.format(2) + getLabelValueEnd(), score)
    }

    /**
     * The value text is always "0min", even for DISTANCE, and the score is simply default
     * converted to a float.
     */
    fun emptyData(default: Int): TrainingComparator.CustomRadarData{
        return TrainingComparator.CustomRadarData(getPrettyLabel(),  "0min", default.toFloat())
    }

    /**
     * If loading fails, the null is replaced by "", which JSONObject rejects with a JSONException.
     * That case, and any missing key or non-numeric field, returns MeanAndVar() with both values
     * 0.0.
     */
    private fun getMeanOrVar(): MeanAndVar{
        var meanMetric = MeanAndVar()
        try {
            val obj =
                JSONObject(loadJSONFromAsset() ?: "").getJSONObject("total").getJSONObject(
                    type
                )
            meanMetric =  MeanAndVar(obj.getDouble("mean"), obj.getDouble("std"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return meanMetric
    }

    private fun getPrettyLabel(): String{
        return App.getContext().getString(
            when (this) {
                WALK -> R.string.horse_gait_walk
                TROT -> R.string.horse_gait_trot
                CANTER -> R.string.horse_gait_canter
                TURNS -> R.string.general_turns
                DISTANCE -> R.string.general_distance
                TRAININGTIME -> R.string.general_time
            }
        )
    }

    private fun getLabelValueEnd(): String{
        return when (this) {
            // Every metric except DISTANCE, including TURNS, gets "min".
            DISTANCE -> "km"
            else -> {
                "min"
            }
        }
    }

    private fun loadJSONFromAsset(): String? {
        var json: String? = null
        try {
            val inputStream = App.getContext().resources.assets.open("compareData.json")
            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8. An IOException returns null.
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = String(buffer, StandardCharsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return json
    }

    /**
     * The 0.0 defaults are used when the statistics cannot be read.
     */
    data class MeanAndVar(val mean: Double = 0.0, val variance: Double = 0.0)
}
