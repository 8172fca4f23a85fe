/*
 * Stateless single-instance callback that makes the given AlertDialog cancelable.
 */
package horse.schvung.equilab

import androidx.appcompat.app.AlertDialog

object EnableDialogCancelableCallback : (AlertDialog) -> Unit {
    override fun invoke(dialog: AlertDialog) {
        dialog.setCancelable(true)
    }
}
