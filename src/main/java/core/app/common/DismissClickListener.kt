package core.app.common

import android.content.DialogInterface

/**
 * Dialog button that only closes the dialog.
 */
object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
