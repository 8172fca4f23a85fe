/*
 * Cleans a list of detected strides in three passes that must run in this order. First the first
 * and last eight strides are marked as standing. Next, short strides are merged into a neighbour
 * by timing and amplitude rules for each gait. Last, a gait label is replaced by the label its two
 * neighbours share. Only the list is copied, so the changes alter the caller's DetailedStride
 * objects in place.
 */
package app.gait2

import elrelio.Gait
import location.stride.DetailedStride
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class StrideCleaner {

    /**
     * Scratch references that the merging pass reassigns on each step; they point at list
     * elements, so merges change the strides held in the list.
     */
    private var current = DetailedStride()
    private var previous = DetailedStride()
    private var next = DetailedStride()

    fun filter(detailedStrides: List<DetailedStride>): List<DetailedStride> {
        // Fewer than 15 strides are returned untouched; markStanding needs at least eight strides
        // from each end.
        if (detailedStrides.size < 15) return detailedStrides
        val list = detailedStrides.toMutableList()
        markStanding(list)
        mergeShortStrides(list)
        fillTypeGaps(list)
        return list
    }

    private fun mergeShortStrides(strides: MutableList<DetailedStride>) {
        // each pass looks at three consecutive strides: previous (i - 1), current (i) and next (i + 1)
        var i = 2
        // The bound is read again on each pass because merges shrink the list. i starts at 2
        // because the canter rule reads i - 2, and i + 1 never reaches the last eight strides.
        while (i < strides.size - 9) {
            current = strides[i]!!
            next = strides[i + 1]!!
            previous =  strides[i - 1]!!

            val type = strides[i].gait!!
            val pType = strides[i - 1].gait!!
            val prevAmp = previous.amp!!
            val amp = current.amp!!
            val stepTime = strides[i].steptime
            val pTime = strides[i-1].steptime
            val nTime = strides[i+1].steptime

            // This local next hides the field of the same name, which the rules below reach as
            // this.next.
            val prev = pTime + stepTime
            val next = nTime + stepTime
            /**
             * Rules that merge short strides into a neighbouring stride depending on the gait.
             */
            if (type == Gait.CANTER.ordinal) {
                // Previous and current become one stride when their sum is within 15% of the
                // stride before them; e.g. 0.2 + 0.22 = 0.42 falls inside 0.34..0.46 for 0.4.
                if (prev < strides.get(i-2).steptime * 1.15 && prev > strides.get(i-2).steptime * 0.85) {
                    mergeStrides(previous, current)
                    strides[i - 1] = previous
                    strides.removeAt(i)
                } else if (next < strides[i-1].steptime * 1.15 && next > strides[i-1].steptime * 0.85) {
                    mergeStrides(current, this.next)
                    strides[i] = current
                    strides[i].gait = 3
                    strides.removeAt(i + 1)
                } else if (prevAmp < amp * 0.5 && this.next!!.gait == Gait.CANTER.ordinal) {
                    mergeStrides(previous, current)
                    strides[i - 1] = previous
                    strides.removeAt(i)
                } else if (amp < prevAmp * 0.5 && this.next!!.gait == Gait.CANTER.ordinal) {
                    mergeStrides(previous, current)
                    strides[i - 1] = previous
                    strides.removeAt(i)
                } // default = skip, just iterate to next point
            } else if (type == Gait.TROT.ordinal) {
                // Adjacent trot strides with a combined step time under 1.0 collapse into one
                // stride.
                if (strides[i+1].gait == Gait.TROT.ordinal && next < 1.0 ) {
                    mergeStrides(current, this.next)
                    strides[i] = current
                    strides.removeAt(i + 1)
                }
            } else if (type == Gait.TOLT.ordinal) {
                if (strides[i+1].gait == Gait.TOLT.ordinal && next < 1.0 ) {
                    mergeStrides(current, this.next)
                    strides[i] = current
                    strides.removeAt(i + 1)
                }
            } else if (type == Gait.WALK.ordinal && pType == Gait.WALK.ordinal &&
                !(stepTime >= 1.1) && (abs(previous.steptime!! - 1.1)
                    > abs(prev - 1.1))
            ) {
                // Two walk strides merge when current is under 1.1 and their sum lies nearer 1.1
                // than previous alone; e.g. 0.6 + 0.5 = 1.1. Stepping i back compares the merged
                // stride with the following one.
                mergeStrides(previous, current)
                strides[i - 1] = previous
                strides.removeAt(i)
                i-- // re-iterate
            }
            // A stride at i longer than 2 gets gait 0, whichever branch ran.
            if (strides[i].steptime!! > 2) strides[i].gait = 0

            i++
        }
    }

    /**
     * The retained stride covers both strides. It takes the removed stride's end time and FFT
     * values, adds the two step times and peak counts, and widens each min and max. amp becomes
     * half the new range, so a max of 0.8 and a min of -0.4 give 0.6.
     */
    private fun mergeStrides(retained: DetailedStride, removed: DetailedStride) {
        retained.endtime = removed.endtime
        retained.steptime = retained.steptime!! + removed.steptime!!
        retained.maxAmp = max(retained.maxAmp!!, removed.maxAmp!!)
        retained.minAmp = min(retained.minAmp!!, removed.minAmp!!)
        retained.amp = (retained.maxAmp!! - retained.minAmp!!) / 2
        retained.meanAmp = retained.meanAmp
        retained.fftAmp1 = removed.fftAmp1!!
        retained.fftFreq1 = removed.fftFreq1
        retained.fftAmp2 = removed.fftAmp2
        retained.fftFreq2 = removed.fftFreq2
        retained.fftAmp3  = removed.fftAmp3
        retained.fftFreq3 = removed.fftFreq3
        retained.numOfPeaks = retained.numOfPeaks!! + removed.numOfPeaks!!
        retained.minAccDer = min(retained.minAccDer!!, removed.minAccDer!!)
        retained.maxAccDer = max(retained.maxAccDer!!, removed.maxAccDer!!)
        retained.minAccInt = min(retained.minAccInt!!, removed.minAccInt!!)
        retained.maxAccInt = max(retained.maxAccInt!!, removed.maxAccInt!!)
        retained.speed = retained.speed
        retained.gait = retained.gait
        retained.maxRawAmp = max(retained.maxRawAmp!!, removed.maxRawAmp!!)
        retained.minRawAmp = min(retained.minRawAmp!!, removed.minRawAmp!!)
    }

    private fun fillTypeGaps(strides: MutableList<DetailedStride>) {
        var i = 1
        val stop = strides.size - 1
        while (i < stop) {
            val prevGaitType = strides[i-1].gait
            val type = strides[i].gait
            val nextGaitType = strides[i+1].gait
            // When the two neighbours agree, this test reduces to the middle gait being different.
            // The pass runs in place from left to right, so W T W becomes W W W, and the new label
            // counts as the previous gait at i + 1.
            if (prevGaitType == nextGaitType && (type != nextGaitType || type != prevGaitType)) {
                strides[i].gait = nextGaitType
            }
            i++
        }
    }

    private fun markStanding(strides: MutableList<DetailedStride>){
        for(i in 0 ..7 ) {
            strides[i].gait = Gait.STAND.ordinal
            strides[strides.size-1-i].gait = Gait.STAND.ordinal
        }
    }
}
