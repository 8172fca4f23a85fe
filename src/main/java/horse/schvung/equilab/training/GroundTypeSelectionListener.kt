/*
 * Reacts to ground-type spinner selections by greying the displayed text when the chosen type has
 * no saveable id.
 */
package horse.schvung.equilab.training

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.GroundType

class GroundTypeSelectionListener(
    private val spinner: Spinner,
    private val activity: AddManualTrainingActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(
        parentView: AdapterView<*>, view: View?,
        position: Int, id: Long
    ) {
        // The position indexes GroundType.values() directly, so the adapter's items must follow
        // the enum's declaration order.
        val type = GroundType.values()[position]

        // Child 0 is the spinner's displayed selection view; the null check covers the time before
        // it exists.
        if (!type.hasSaveableId() && spinner.getChildAt(0) != null) {
            (spinner.getChildAt(0) as TextView)
                .setTextColor(activity.getColor(R.color.colorSecondaryText))
        }
    }

    override fun onNothingSelected(parentView: AdapterView<*>) {}
}
