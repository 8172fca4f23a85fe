/*
 * Feeds motion samples and locations into a stride detector and assigns a gait to each detected
 * stride. With classification enabled, gaits come from the LSTM classifier's time segments;
 * otherwise stride features go through normalization and the feed-forward interpreter.
 * sessionIndex counts strides already given a gait, so recent-stride views are cut at it.
 * drainNewClassifications advances sessionIndex and returns only the strides decoded on that call.
 */
package app.gait

import android.content.Context
import app.gait2.StrideCleaner
import app.gait2.StrideDetector
import elrelio.ValidationIssue
import location.stride.DetailedStride

class GaitTracker(context: Context, icelandic: Boolean, detectorOption: Boolean, val classifyEnabled: Boolean) {
    val config = GaitModelConfig(context, icelandic)
    val interpreter = GaitInterpreter(config)
    val classifier = LstmGaitClassifier(context)
    val detector = StrideDetector(detectorOption)
    var stepCount = 0
    var sessionIndex = 0
    /** Time between consecutive samples in milliseconds, and what their times showed. */
    val sampleIntervals = ArrayList<Float>()
    val validationIssues = mutableSetOf<ValidationIssue>()
    val errors = ArrayList<Throwable>()
    /**
     * Null until the first sample, so the first sample adds no interval.
     */
    private var lastSampleTime: Float? = null

    fun addSample(x: Float, y: Float) {
        stepCount++
        lastSampleTime?.let {
            // Sample times are in seconds, e.g. 0.02 s between samples records 20 ms.
            sampleIntervals.add((x - it) * 1000)
            if (x == it) validationIssues.add(ValidationIssue.REPEATED_ACCS)
            // A backwards time is recorded as an error, but the sample is still passed on to the
            // detector and classifier.
            if (x < it) errors.add(Throwable("Motion sample time went back from $it to $x"))
        }
        lastSampleTime = x
        if (classifyEnabled)
            classifier.addSample(x, y)
        detector.addSample(x, y)
    }

    fun addLocation(latitude: Double, longitude: Double) {
        detector.addLocation(latitude, longitude)
    }

    fun getRecentSamples(): List<DetailedStride> {
        return detector.getStrideSnapshot().strides().subList(0, sessionIndex)
    }

    fun decodeClass(scores: FloatArray, segment: Int): Int {
        var maxClass = 0
        // Starting at zero means a segment whose scores are all zero or negative decodes as class
        // 0.
        var maxValue = 0.0
        // Segment 2 with 13 outputs scans indices 26 to 38, and the class is the index modulo 13.
        val start = segment * config.outputSize
        val end = start + config.outputSize

        for (i in start..end - 1) {
            if (scores[i] > maxValue) {
                maxClass = i % config.outputSize
                maxValue = scores[i].toDouble()
            }
        }
        return maxClass
    }

    fun getSamples() = detector.getSamples()

    fun getTimestamps() = detector.getTimestamps()

    fun getChangeSet() = detector.getChanges().toSet()

    fun copyRecent(): List<DetailedStride> {
        return StrideCleaner().filter(detector.getStrideData().strides().subList(0, sessionIndex))
    }

    fun refreshRecent(): List<DetailedStride> {
        drainNewClassifications()
        return getRecentSamples()
    }

    /**
     * Synchronized so concurrent callers cannot decode the same strides twice or skip sessionIndex
     * past undecoded ones.
     */
    @Synchronized
    fun drainNewClassifications(): List<DetailedStride> {
        detector.getStrideData().let { result ->
            val strides = result.strides()
            if (classifyEnabled) {
                val segment = ArrayList<DetailedStride>()
                // Resumes at sessionIndex.
                val lastDecoded = sessionIndex

                val end = strides.size
                for (i in lastDecoded until end) {
                    val stride = strides[i]
                    // Stops at the first stride whose end time falls in no classifier segment; it
                    // and later strides wait for a later call.
                    val gait = classifier.findSegmentGait(stride.endtime) ?: break
                    strides[i].gait = gait.ordinal
                    segment.add(stride)
                    sessionIndex = i + 1
                }
                return segment
            } else {
                val raw = result.features().toFloatArray().clone()
                val normed = interpreter.normalize(raw)
                val inferred = interpreter.predict(normed)
                // Each stride yields outputSize scores, e.g. 26 scores mean 2 strides, written
                // starting at sessionIndex.
                val strideCount = inferred.count() / config.outputSize
                for (i in 0 until strideCount) {
                    strides[sessionIndex + i].gait = decodeClass(inferred, i)
                }
                val lastDecoded = sessionIndex
                sessionIndex += strideCount
                // Returns an empty list when nothing is new.
                if (lastDecoded < sessionIndex)
                    return strides.subList(lastDecoded, sessionIndex)
                return ArrayList()

            }
        }
    }

}
