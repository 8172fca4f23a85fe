package core.app.common

import android.app.Activity
import android.app.Dialog
import android.view.View
import app.lannetro.HorseSelector

/**
 * The add row of the no-horse dialog: opens the horse editor and closes the dialog.
 */
class AddHorseClickListener(private val activity: Activity, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) {
        HorseSelector.onAddHorseClick(activity, dialog, view)
    }
}
