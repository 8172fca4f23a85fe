package core.app.common

import android.app.Activity
import android.app.AlertDialog
import app.lannetro.HorseListAdapter
import app.lannetro.HorseListAdapter.HorseListAdapterValue
import app.lannetro.HorseSelector
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

/**
 * Shows the horse picker for the rows PublicUserDataListener found and fills in their details
 * while it is open. chosenHorse gets the picked row. Stables are already left out of the rows
 * when they are not allowed.
 */
class HorsePickerCallback(
    private val activity: Activity,
    private val chosenHorse: (HorseListAdapterValue) -> Unit,
    allowStables: Boolean,
    private val selectedHorseId: String?
) {
    fun show(rows: List<HorseListAdapterValue>) {
        if (activity.isFinishing || activity.isDestroyed) return
        val adapter = HorseListAdapter(activity, R.layout.spinneritem_my_horse_profiles_arrow, rows)
        AlertDialog.Builder(activity)
            .setAdapter(adapter) { dialog, which -> HorseSelector.onItemChosen(chosenHorse, rows, dialog, which) }
            .setOnCancelListener { HorseSelector.onPickerCancel(activity, it) }
            .create()
            .show()
        SegmentAnalyticsScreen.SelectHorse.trackScreen()
        HorseSelector.loadHorseDetails(activity, false, false, selectedHorseId, adapter, rows)
    }
}
