/*
 * Callback that resolves a React promise with stride points converted to bridge maps, or rejects
 * it when the list is null.
 */
package horse.schvung.equilab

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import training.TrainingPoint as Stride

class StridesCallback(
    private val promise: Promise?,
) :
    (List<Stride>?) -> Unit {
    override fun invoke(strides: List<Stride>?) {
        if (strides != null) {
            // Each stride becomes a map with time, duration and speed as doubles and gait as an
            // int. An empty list resolves to an empty array.
            promise?.resolve(Arguments.makeNativeArray(strides.map { stride ->
                val bundle = Arguments.createMap()
                bundle.putDouble("time", stride.timestamp)
                bundle.putDouble("duration", stride.duration)
                bundle.putDouble("speed", stride.speed)
                bundle.putInt("gait", stride.gait)
                bundle
            }))
        } else {
            // The rejection carries an empty error code, and nothing happens if the promise is
            // null.
            promise?.reject("", "There was no existing location file")
        }
    }
}
