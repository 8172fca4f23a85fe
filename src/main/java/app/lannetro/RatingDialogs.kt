/*
 * Decides after a training whether to show an app-satisfaction prompt or a survey about an
 * experimental gait detection model, and stores the answers. Each answer goes through
 * updateRatingRequests, which adds an entry to the user's ratingRequests map and merges that map
 * into the user document. The number of entries in that map decides which prompt, if any, a later
 * call may show. Satisfaction answers can lead to the store review flow or to a written-feedback
 * dialog. Written feedback is added as documents to the ratingDialogFeedback collection, and none
 * of the Firestore writes waits for its result.
 */
package app.lannetro

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup

import androidx.core.content.ContextCompat

import auth.AuthUtils

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.GPSQuality
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent

import training.Training

import java.util.Date
import java.util.HashMap

class RatingDialogs {

    /**
     * Prompts the user to rate the app if it is a long training and the user hasn't been asked before
     * Also asks which gait detection filter is better
     */
    fun rateIfEligible(activity: Activity, training: Training?) {
        // A missing or blank user id is reported as severe and nothing is shown, since
        // updateRatingRequests needs the id to find the user document.
        val userData = DataCache.getInstance().userData
        if (userData == null || userData.id.isEmpty()) {
            val e = Throwable("Invalid user when setting app rating")
            CrashReporter.recordSevereNonFatal(e, mapOf("user id" to (userData?.id ?: "null")))
            return
        }

        // The total must be strictly above 300, so a total of exactly 300 does not qualify.
        val isLongEnough = training != null && training.total.time > 60 * 5
        // hasBeenAsked means two or more stored answers; hasRatingRequest means at least one.
        val hasBeenAsked = userData.ratingRequests.keys.size >= 2
        val hasRatingRequest = userData.ratingRequests.isNotEmpty()
        val isGoodTraining = training != null && !hasPoorGps(training)

        // The first matching branch wins. With no stored answers, only a long training with good
        // GPS shows the app rater. With exactly one answer, the gait survey may follow. With two
        // or more, nothing is shown; for example, zero answers and a training of 200 shows
        // nothing.
        when {
            // App rating prompt
            isLongEnough && !hasRatingRequest && isGoodTraining -> {
                showAppRaterDialog(activity, userData)
            }
            // LSTM gait detection prompt
            !hasBeenAsked && hasRatingRequest -> {
                val filter = training?._info?.experimentalGaitDetectionFileName

                // Only this model name leads to the survey. A null training or any other filter
                // shows nothing.
                when (filter) {
                    "lstm_model54" -> {
                        // The callback runs asynchronously after the Firestore query.
                        fetchLstmTraining(userData.id) {
                            if (it) showLstmDialog(activity, userData)
                        }
                    }
                }
            }
        }
    }

    /**
     * Both the Cancel button and a back or outside cancel store a false answer.
     */
    private fun showLstmDialog(activity: Activity, data: UserData) {
        val builder = AlertDialog.Builder(activity)
        val inflater: LayoutInflater = LayoutInflater.from(activity)
        val dialogView: View = inflater.inflate(R.layout.dialog_lstm_rater, null)
        val editText = dialogView.findViewById(R.id.other_note) as EditText
        val radioGroup = dialogView.findViewById(R.id.radio_group_gait_detection) as RadioGroup
        builder
            .setView(dialogView)
            .setTitle(R.string.feedback_lstm_title)
            .setMessage(R.string.feedback_lstm_message)
            .setCancelable(true)
            .setNegativeButton(
                R.string.general_cancel,
            ) { _, _ -> updateRatingRequests(false, data) }
            .setOnCancelListener { updateRatingRequests(false, data) }
            .setPositiveButton(R.string.general_submit) { _, _ ->
                val feedback = editText.text.toString()

                // If no radio button is checked, the stored answer is null.
                val answerChecked = when (radioGroup.checkedRadioButtonId) {
                    R.id.radio_button_better -> "better"
                    R.id.radio_button_worse -> "worse"
                    R.id.radio_button_same -> "same"
                    else -> null
                }

                val feedbackObject = mutableMapOf(
                    "text" to feedback,
                    "user" to AppUtils.getCurrentUserId(),
                    "date" to Date(),
                    "platform" to "android",
                    "version" to 14637,
                    "experimentalGaitDetection" to true,
                    "answerChecked" to answerChecked,
                    "fixedTriggerCondition" to true
                )
                // The answer is marked true before the feedback document is added, without waiting
                // for the write.
                updateRatingRequests(true, data)
                FirebaseFirestore.getInstance().collection("ratingDialogFeedback")
                    .add(feedbackObject)
            }
        val dialog = builder.create()
        // The dialog is shown from an asynchronous Firestore callback, so the activity may already
        // be finishing or destroyed by then, and showing a dialog on it would fail.
        if (!activity.isFinishing && !activity.isDestroyed) dialog.show()
    }
    private fun updateRatingRequests(accepted: Boolean, data: UserData) {
        Log.d(tag, "updateRatingRequests accepted: $accepted")
        // This changes the passed UserData's map in place, so this object shows the answer before
        // the write lands. A repeated key overwrites its earlier value.
        data.ratingRequests[AuthUtils.requestKey().toString()] = accepted
        val update =
            mapOf("ratingRequests" to data.ratingRequests)
        // The merge writes only ratingRequests and leaves the other fields of the user document
        // untouched.
        UserData
            .documentRef(data.id)
            .set(update, SetOptions.merge())
    }

    /**
     * The limit is 3, so the callback gets true exactly when at least three trainings match all
     * three filters. A failed query is reported and counts as false.
     */
    private fun fetchLstmTraining(userId: String, callback: (Boolean) -> Unit) {
        FirebaseFirestore
            .getInstance()
            .collection("trainings")
            .whereEqualTo("user", userId)
            .whereEqualTo("_info.experimentalGaitDetectionFileName", "lstm_model54")
            .whereEqualTo("_info.experimentalGaitFieldFixed", true)
            .limit(3L)
            .get()
            .addOnSuccessListener { result ->
                val resultsNumber = result.documents.size

                callback(resultsNumber == 3)
            }
            .addOnFailureListener {
                CrashReporter.recordNonFatal(
                    Throwable("Failed to fetch training for feedback dialog", it)
                )
                callback(false)
            }
    }
    /**
     * GPS quality is stored as an int and compared with enum ordinals. Any recorded error also
     * counts as poor.
     */
    private fun hasPoorGps(training: Training): Boolean {
        return (training._error.isNotEmpty() ||
            (training.gpsQuality == GPSQuality.awful.ordinal) ||
            (training.gpsQuality == GPSQuality.poor.ordinal))
    }

    /**
     * Love starts the review flow and stores true in that flow's callback. Like and Dislike both
     * open the written-feedback dialog, which stores the answer itself.
     */
    private fun showAppRaterDialog(context: Activity, userData: UserData) {
        val builder = AlertDialog.Builder(context)
        // Get the layout inflater
        val inflater = context.layoutInflater
        val view = inflater.inflate(R.layout.dialog_app_rater, null)

        builder.setView(view)
        builder.setCancelable(true)
        val dialog = builder.create()

        // Setup listeners
        view.findViewById<Button>(R.id.dialog_btn_love_it).setOnClickListener {
            AnalyticsEvent.TrainingFeedbackLove.log()
            SegmentAnalyticsEvent.CustomerSatisfactionDialogShown.trackEvent(
                mutableMapOf("satisfaction" to "Love")
            )
            ReviewRequester(context).launchReviewFlow {
                updateRatingRequests(true, userData)
            }
            // The dialog closes right away, so the answer is stored later by the review callback,
            // not here.
            dialog.dismiss()
        }

        view.findViewById<Button>(R.id.dialog_btn_good).setOnClickListener {
            AnalyticsEvent.TrainingFeedbackLike.log()
            SegmentAnalyticsEvent.CustomerSatisfactionDialogShown.trackEvent(
                mutableMapOf("satisfaction" to "Like")
            )
            showFeedbackDialog(context, userData)
            dialog.dismiss()
        }

        view.findViewById<Button>(R.id.dialog_btn_ok).setOnClickListener {
            AnalyticsEvent.TrainingFeedbackDislike.log()
            SegmentAnalyticsEvent.CustomerSatisfactionDialogShown.trackEvent(
                mutableMapOf("satisfaction" to "Dislike")
            )
            showFeedbackDialog(context, userData)
            dialog.dismiss()
        }

        // dismiss() from the buttons does not fire the cancel listener, so only back or outside
        // cancels store false here.
        dialog.setOnCancelListener { updateRatingRequests(false, userData) }
        dialog.show()
    }

    /**
     * Shows the user a popup asking for written feedback
     *
     * @param context - the view context, to show the popup
     * @param userData - information about the person answering our questions
     */
    private fun showFeedbackDialog(context: Context, userData: UserData) {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_edittext, null)
        builder
            .setView(dialogView)
            .setMessage(context.getString(R.string.rating_feedback_text))
            .setTitle(context.getString(R.string.rating_feedback_title))
            .setNegativeButton(
                context.getString(R.string.rating_polite_decline),
            ) { dialogInterface, _ ->
                AnalyticsEvent.TrainingFeedbackDeclineText.log()
                // Declining stores a false answer.
                dialogInterface.dismiss()
                updateRatingRequests(false, userData)
            }
            .setPositiveButton(
                context.getString(R.string.rating_feedback_accept),
            ) { _, _ ->
                val feedbackText = dialogView.findViewById<EditText>(R.id.dialog_input_text)
                    .text.toString()
                // Submitting always stores true, even with empty text.
                sendFeedbackText(feedbackText, userData)
            }
        builder.setCancelable(true)
        val dialog = builder.create()
        // AlertDialog buttons exist only once the dialog is shown, so they are recoloured in the
        // show listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                ContextCompat.getColor(context, R.color.colorPrimary),
            )
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(context, R.color.colorPrimary),
            )
        }
        // Button clicks dismiss rather than cancel, so this fires only on back or outside taps.
        dialog.setOnCancelListener { updateRatingRequests(false, userData) }
        dialog.show()
    }

    private fun sendFeedbackText(text: String, data: UserData) {
        // Only an exactly empty string skips the upload. For example, a single space is still
        // saved as feedback.
        if (text != "") {
            AnalyticsEvent.TrainingFeedbackSendText.log()
            val feedbackObject = HashMap<String, Any>()
            feedbackObject["text"] = text
            feedbackObject["user"] = data.id
            feedbackObject["date"] = Timestamp(Date())
            feedbackObject["platform"] = "android"
            feedbackObject["version"] = 14637
            FirebaseFirestore
                .getInstance()
                .collection("ratingDialogFeedback")
                .add(feedbackObject)
        }
        updateRatingRequests(true, data)
    }

    companion object {
        private const val tag = "RatingDialogs"
    }
}
