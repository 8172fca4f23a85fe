package core.app.common

import android.app.Activity
import android.content.DialogInterface
import app.lannetro.HorseSelector

/**
 * Cancelling the no-horse dialog is tracked like cancelling the horse picker.
 */
class NoHorseCancelListener(private val activity: Activity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        HorseSelector.onCancelPicker(activity, dialog)
    }
}
