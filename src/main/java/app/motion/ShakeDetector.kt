/*
 * Detects shaking from the gaps between consecutive sample timestamps, judged once each time the
 * accumulated gaps exceed 90, after which the window starts over.
 */
package app.motion

import location.stride.MotionSample

class ShakeDetector {
    private val minDelta = 35.0 / 1000f //0.035
    private val minSum = 2
    private val minCount = 10;
    private val windowSeconds = 90
    private var shakeCount = 0
    private var lastEvent: MotionSample? = null
    private var accumulatedDelta = 0.0

    private val deltas: ArrayList<Double> = arrayListOf()

    fun detectShake(event: MotionSample): Boolean {

        // The first event only sets lastEvent.
        if (lastEvent != null) {
            val deltaTime = event.timestamp - lastEvent!!.timestamp
            accumulatedDelta += deltaTime
            deltas.add(deltaTime)

            // Gaps above 0.035 are counted and summed; 12 gaps of 0.2 give count 12 and sum 2.4,
            // passing both limits (sum over 2, count over 10). The window is cleared either way.
            if (accumulatedDelta > windowSeconds) {
                var unsteadyCount = 0
                var steadyTime = 0.0

                deltas.forEach {
                    if (it > minDelta) {
                        unsteadyCount++
                        steadyTime += it
                    }
                }
                val shake = steadyTime > minSum

                deltas.clear()
                accumulatedDelta = 0.0
                if (shake && unsteadyCount > minCount) {
                    shakeCount++
                    lastEvent = event
                    return true
                }
            }

        }

        lastEvent = event
        return false
    }

    fun getShakeCount(): Int {
        return shakeCount
    }
}
