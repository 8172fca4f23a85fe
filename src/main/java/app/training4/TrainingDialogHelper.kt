/*
 * Drives the post-training screen's controls for one Activity. It toggles a row of sentiment
 * buttons between accent and orange icons, shows information and discard-confirmation dialogs, and
 * applies a training-type picker's result Intent to the ride-type label and calendar icon. It also
 * fills the ground spinner and loads the active horse. The class holds only the activity and two
 * icon lists; the caller keeps the current selections, passing them in and getting updates back
 * through lambdas. Views are found by id in the activity, so its layout must already be inflated
 * before these methods run.
 */
package app.training4

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import app.training2.TrainingManager
import app.lannetro.AppUtils
import app.lannetro.HorseSelector
import app.lannetro.TrainingSync2

import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.enums.GroundType
import horse.schvung.equilab.models.enums.TrainingType
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.tabs.TabActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TrainingDialogHelper(private val activity: Activity) {

    fun getActivity(): Activity {
        return activity
    }

    // Sentiment icons in normal and highlighted colour
    private val accentIcons = listOf(
        R.drawable.ic_sentiment_very_dissatisfied_accent_18dp,
        R.drawable.ic_sentiment_dissatisfied_accent_18dp,
        R.drawable.ic_sentiment_neutral_accent_18dp,
        R.drawable.ic_sentiment_satisfied_accent_18dp,
        R.drawable.ic_sentiment_very_satisfied_accent_18dp
    )

    /**
     * Indexes line up with accentIcons and with the btns list passed to highlightSentimentButton,
     * so btns may hold at most five buttons before an index lookup throws.
     */
    private val orangeIcons = listOf(
        R.drawable.ic_sentiment_very_dissatisfied_orange_18dp,
        R.drawable.ic_sentiment_dissatisfied_orange_18dp,
        R.drawable.ic_sentiment_neutral_orange_18dp,
        R.drawable.ic_sentiment_satisfied_orange_18dp,
        R.drawable.ic_sentiment_very_satisfied_orange_18dp
    )

    /**
     * Works as a toggle and returns the new selected index, or null when nothing is selected. For
     * example, with current 2, clicking button 2 resets every icon and returns null, while
     * clicking button 4 returns 4 and turns only that button orange.
     */
    fun highlightSentimentButton(
        clickedView: View?,
        btns: List<ImageButton>,
        currentTrainingSentiment: Int?
    ): Int? {
        // A null view means "clear the selection": every button goes back to its accent icon with
        // 8dp padding.
        if (clickedView == null) {
            btns.forEachIndexed { index, button ->
                button.setPadding(AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8))
                button.setImageDrawable(ContextCompat.getDrawable(activity, accentIcons[index]))
            }
            return null
        }
        // currentTrainingSentiment must be a valid index into btns, or this lookup throws.
        if (currentTrainingSentiment != null && btns[currentTrainingSentiment].id == clickedView.id) {
            btns.forEachIndexed { index, button ->
                button.setPadding(AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8))
                button.setImageDrawable(ContextCompat.getDrawable(activity, accentIcons[index]))
            }
            return null
        } else {
            // A view that is not in btns gives -1, so no button is highlighted and -1 is returned
            // to the caller.
            val newSentiment = btns.indexOfFirst { it.id == clickedView.id }
            btns.forEachIndexed { index, button ->
                button.setPadding(AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8))
                button.setImageDrawable(ContextCompat.getDrawable(activity, accentIcons[index]))
                if (index == newSentiment) {
                    styleSentimentButton(button, orangeIcons[index])
                }
            }
            return newSentiment
        }
    }

    /**
     * The 4dp padding, against 8dp for unselected buttons, leaves more room for the highlighted
     * icon.
     */
    fun styleSentimentButton(button: ImageButton, iconRes: Int) {
        button.setPadding(
            AppUtils.dpToPx(4), AppUtils.dpToPx(4), AppUtils.dpToPx(4), AppUtils.dpToPx(4)
        )
        button.setImageDrawable(ContextCompat.getDrawable(activity, iconRes))
    }

    fun showManualGaitsDialog() {
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setTitle(activity.getString(R.string.general_manual_gaits))
        dialogBuilder.setMessage(activity.getString(R.string.general_manual_gaits_explanation))
            .setPositiveButton(activity.getString(R.string.general_ok)) { dialog, _ -> dialog.dismiss() }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    fun showSharingInfoDialog() {
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setTitle(activity.getString(R.string.after_training_training_sharing_info_title))
        dialogBuilder.setMessage(activity.getString(R.string.after_training_training_sharing_info_text))
            .setPositiveButton(activity.getString(R.string.general_ok)) { dialog, _ -> dialog.dismiss() }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * The positive button only dismisses the dialog. The negative button discards the current
     * training, starts TabActivity, and only then runs callBack.
     */
    fun showConfirmDialog(
        title: String,
        text: String,
        callBack: () -> Unit
    ) {
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setTitle(title)
        dialogBuilder.setMessage(text)
            .setPositiveButton(activity.getString(R.string.general_continue)) { dialog, _ -> dialog.dismiss() }
            .setNegativeButton(activity.getString(R.string.during_training_dialog_neg_discard_training)) { _, _ ->
                TrainingManager.instance.discardTraining()
                activity.startActivity(TabActivity.newIntent(activity))
                callBack()
            }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Reads the training-type picker's result. It updates the ride-type label and calendar icon,
     * then reports the type ids, a known-type map and the planned-training id back to the caller.
     */
    fun onTrainingDataResult(
        data: Intent,
        trainingTypeIds: (List<String>?) -> Unit,
        holderTrainingUpdate: (MutableMap<String, Boolean>) -> Unit,
        calendarIdUpdate: (String?) -> Unit
    ) {
        // A missing extra is treated like an empty list, so it takes the reset branch below.
        val trainingTypeIdList = data.getStringArrayListExtra("trainingTypeIds") ?: ArrayList()
        if (trainingTypeIdList.size > 0) {
            trainingTypeIds(trainingTypeIdList)
            var first = ""
            // The label is the first id's translated name plus a count of the rest, so three ids
            // give "Name + 2". If the first id is unknown to TrainingType, the label stays an
            // empty string even when later ids are known.
            TrainingType.getWithKey(trainingTypeIdList[0])?.let { trainingTypeRes ->
                first = trainingTypeRes.getTranslated(activity)
                if (trainingTypeIdList.size > 1) {
                    first = first + " + " + (trainingTypeIdList.size - 1)
                }
            }
            val rideTypeTextView = activity.findViewById<TextView>(R.id.ride_type_text)
            rideTypeTextView.text = first
            rideTypeTextView.alpha = 1.0F
            val trainingTypeMap: MutableMap<String, Boolean> = HashMap()
            // Only ids that TrainingType recognises go into the map, and each one is stored as
            // true.
            for (index in trainingTypeIdList.withIndex()) {
                if (TrainingType.getWithKey(index.value) != null) {
                    trainingTypeMap[index.value] = true
                }
            }
            holderTrainingUpdate(trainingTypeMap)
            val calendarIcon = activity.findViewById<View>(R.id.spinner_calendar_icon)
            // The calendar icon is visible exactly when the result carries a planned-training id.
            if (data.hasExtra("plannedTrainingId")) {
                val plannedId = data.getStringExtra("plannedTrainingId")
                calendarIdUpdate(plannedId)
                calendarIcon.visibility = View.VISIBLE
            } else {
                calendarIdUpdate(null)
                calendarIcon.visibility = View.GONE
            }
            // A horseId extra replaces the active horse. A null id value sets the active horse to
            // null; the caller's lambdas are not told about it here.
            data.takeIf { it.hasExtra("horseId") }?.let {
                val horseId = data.getStringExtra("horseId")
                CoroutineScope(Dispatchers.Main).launch {
                    val result = horseId?.let { TrainingSync2().fetchHorse(it) }
                    activity.runOnUiThread {
                        ActiveHorseHandler.setActiveHorse(result)
                    }
                }
            }
        } else {
            // With no types chosen, the label falls back to the generic text at 0.32 alpha, and
            // all three callbacks are cleared.
            val rideTypeTextView = activity.findViewById<TextView>(R.id.ride_type_text)
            rideTypeTextView.text = activity.getString(R.string.calendar_training)
            activity.findViewById<View>(R.id.spinner_calendar_icon).visibility = View.GONE
            rideTypeTextView.alpha = 0.32F
            trainingTypeIds(null)
            calendarIdUpdate(null)
            holderTrainingUpdate(HashMap())
        }
    }

    /**
     * Spinner positions follow GroundType.values() order, which is why the ordinal picks the
     * initial item. A null or unrecognised currentGround selects position 0.
     */
    fun setupGroundSpinner(
        currentGround: String?,
        groundChanged: (String?) -> Unit
    ) {
        val list: MutableList<String> = ArrayList()
        for (value in GroundType.values()) {
            list.add(value.getString(activity))
        }
        val dataAdapter: ArrayAdapter<String?> = ArrayAdapter<String?>(
            activity, android.R.layout.simple_spinner_item, list
        )
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val surfaceSpinner: Spinner = activity.findViewById(R.id.after_training_surface)
        surfaceSpinner.adapter = dataAdapter
        val type = GroundType.withId(currentGround)
        surfaceSpinner.setSelection(type?.ordinal ?: 0)
        surfaceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                val surface = GroundType.values()[position]
                // Entries without a saveable id report null and grey the displayed text. This
                // happens only once the spinner has a child view to recolour.
                if (surface.hasSaveableId()) {
                    groundChanged(surface.getId())
                } else {
                    if (surfaceSpinner.childCount > 0) {
                        val spinnerText = surfaceSpinner.getChildAt(0) as TextView?
                        spinnerText?.setTextColor(activity.getColor(R.color.colorSecondaryText))
                        groundChanged(null)
                    }
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
                TODO("not implemented")
            }
        }
    }

    /**
     * Fetches the horse in a coroutine, makes it active, and reports its id. It then binds a
     * HorseSelector to the profile view. A null horseId skips the fetch and clears the active
     * horse.
     */
    fun loadActiveHorse(
        horseId: String?,
        horseChanged: (String?) -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = horseId?.let { TrainingSync2().fetchHorse(it) }
            activity.runOnUiThread {
                ActiveHorseHandler.setActiveHorse(result)
                horseChanged(result?.id)
                val horseButton = getActivity().findViewById<View>(R.id.horse_profile_view)
                HorseSelector(activity, horseButton, false, false)
                // Registers under a fixed key, so later active-horse changes reach horseChanged.
                // Calling this again replaces the earlier callback rather than adding a second
                // one.
                ActiveHorseHandler.callbacks["AfterTraining"] = { horse: Horse? -> horseChanged(horse?.id) }
            }
        }
    }

    /**
     * Hands the map to function first, then updates the label. For {a:true, b:false, c:true} there
     * are two true entries, so the label is the last true known key's name + " + 1".
     */
    fun updateRideTypeLabel(trainingTypeHashMap: HashMap<String, Boolean>, function: (Map<String, Boolean>) -> Unit) {
        function(trainingTypeHashMap)
        if (trainingTypeHashMap.values.size > 0) {
            var first = ""
            // The name shown comes from the last true, known key in the map's iteration order. The
            // " + N" count uses only the true entries.
            for (i in trainingTypeHashMap.keys)
            {
                if (trainingTypeHashMap[i] == true)
                {
                    TrainingType.getWithKey(i)?.let { trainingTypeRes ->
                        first = trainingTypeRes.getTranslated(activity)
                        if (trainingTypeHashMap.values.count { it } > 1) {
                            first = first + " + " + (trainingTypeHashMap.values.count { it } - 1)
                        }
                    }
                }

            }

            // When no true entry maps to a known TrainingType, first stays empty and the label
            // keeps its previous text and alpha.
            if (first.isNotEmpty()) {
                val rideTypeTextView = activity.findViewById<TextView>(R.id.ride_type_text)
                rideTypeTextView.text = first
                rideTypeTextView.alpha = 1.0F

            }
        }
    }
}
