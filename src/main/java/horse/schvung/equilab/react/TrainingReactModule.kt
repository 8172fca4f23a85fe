/*
 * Connects training screens in React Native with native activities. hasTrainingFile searches
 * unsynced training files for a given training id. sendTrainingDetails and
 * notifyTrainingSummaryClosed send in-process local broadcasts. finishTrainingSummary and
 * resolveSelectedTrainings close the matching activity, and the latter also resolves and clears
 * the selection promise shared through ReactCommunicator. The activity-facing methods read
 * currentActivity at call time and do nothing when it is missing or is not the expected screen.
 */
package horse.schvung.equilab.react

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import horse.schvung.equilab.reactActivities.SelectTraining
import horse.schvung.equilab.reactActivities.TrainingSummaryActivity
import app.training.TrainingFilesManager
import app.lannetro.ImageUtils
import horse.schvung.equilab.ReactCommunicator

class TrainingReactModule(reactApplicationContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactApplicationContext) {
    override fun getName() = "TrainingReactModule"
    @ReactMethod
    fun hasTrainingFile(trainingId: String, promise: Promise){
        // A fresh manager is built per call, and the promise resolves false when there are no
        // unsynced files or none match.
        val trainingManager = TrainingFilesManager(reactApplicationContext)
        val validTypes = setOf("training", "filteredlocations", "strides")
        var hasFile = false
        for (file in trainingManager.getUnsyncedFiles()) {
            val fileNameNoExtension: String = ImageUtils.getFileNameWithoutExtension(file.name)
            // The part after the "." is the file type, the part before it the training id
            val type = fileNameNoExtension.substring(
                fileNameNoExtension.lastIndexOf(".") + 1,
                fileNameNoExtension.length
            )
            // For a stripped name such as "abc.strides", type is "strides" and trainId is "abc".
            // If no "." is left, lastIndexOf returns -1, type becomes the whole name and
            // substring(0, -1) throws StringIndexOutOfBoundsException.
            val trainId = fileNameNoExtension.substring(0, fileNameNoExtension.lastIndexOf("."))

            // Both comparisons are exact and case-sensitive, and the loop stops at the first file
            // that fits.
            if (validTypes.contains(type) && trainId == trainingId){
                hasFile = true
                break
            }
        }

        promise.resolve(hasFile)

    }

    @ReactMethod
    fun sendTrainingDetails(requestId: String, isBadGPS: Boolean, isDrivingTraining: Boolean, isWatchTraining: Boolean) {
        // Without a current activity nothing is sent, and LocalBroadcastManager delivers only to
        // receivers registered in this app's process.
        reactApplicationContext.currentActivity?.also { activity ->
            val myIntent = Intent().apply {
                // The escaped dollar gives the literal action
                // "TrainingDetailsActivity$ResponseReceiver.MyMessage", and a receiver must filter
                // on exactly this string to get the extras.
                action =
                    "TrainingDetailsActivity\$ResponseReceiver.MyMessage"
                addCategory(Intent.CATEGORY_DEFAULT)
                putExtra("requestId", requestId)
                putExtra("isBadGPS", isBadGPS)
                putExtra("isDrivingTraining", isDrivingTraining)
                putExtra("isWatchTraining", isWatchTraining)

            }
            LocalBroadcastManager.getInstance(activity).sendBroadcast(myIntent)
        }

    }

    @ReactMethod
    fun finishTrainingSummary() {
        // Inside apply, this is a nullable Activity, and the safe cast makes both null and any
        // other activity a no-op, so only a TrainingSummaryActivity is finished.
        reactApplicationContext.currentActivity.apply {
            (this as? TrainingSummaryActivity)?.finish()
        }
    }

    @ReactMethod
    fun notifyTrainingSummaryClosed() {
        reactApplicationContext.currentActivity?.also { activity ->
            val myIntent = Intent().apply {
                // This broadcast carries only the action and the default category, with no extras.
                action =
                    "TrainingSummaryActivity\$ResponseReceiver.MyMessage"
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            LocalBroadcastManager.getInstance(activity).sendBroadcast(myIntent)
        }
    }

    @ReactMethod
    fun resolveSelectedTrainings(trainingTypeIds: ReadableArray, plannedTrainingId: String?, horseId: String?, note: String?, calendarRecurringId: String?, trainingSketch: ReadableArray?) {
        // If SelectTraining is not in front, the pending promise is left unresolved and untouched.
        if (reactApplicationContext.currentActivity is SelectTraining) {
            (reactApplicationContext.currentActivity as? SelectTraining)?.finishWithSelection(trainingTypeIds, plannedTrainingId, horseId, note, calendarRecurringId, trainingSketch)

            val params = Arguments.createMap()
            val tagMap = Arguments.createMap()
            // An empty id list resolves the promise with an empty map. For ids ["a", "b"],
            // trainingTypeIds becomes {a: true, b: true}, and null plannedTrainingId, horseId or
            // note values are still put as null entries.
            if(trainingTypeIds.toArrayList().size != 0){
                for (trainingTypeId in trainingTypeIds.toArrayList()) {
                    tagMap.putBoolean(trainingTypeId.toString(), true)
                }
                params.putMap("trainingTypeIds", tagMap)
                params.putString("plannedTrainingId", plannedTrainingId)
                params.putString("horseId", horseId)
                params.putString("note", note)
                // calendarRecurringId is left out entirely when null, unlike the three fields
                // above.
                if (calendarRecurringId != null) {
                    params.putString("calendarRecurringId", calendarRecurringId)
                }
                trainingSketch?.let {
                    val sketchToReturn = Arguments.createArray()
                    for (file in trainingSketch.toArrayList()) {
                        sketchToReturn.pushString(file.toString())
                    }
                    params.putArray("trainingSketch", sketchToReturn)
                }
            }
            // Clearing the shared promise after resolving means a second call finds null and
            // resolves nothing.
            ReactCommunicator.pendingSelectPromise?.resolve(params)
            ReactCommunicator.pendingSelectPromise = null
        }
    }
}
