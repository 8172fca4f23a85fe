/*
 * A TextWatcher that updates the rename dialog's Rename button after every edit, toggling both its
 * enabled state and its text colour.
 */
package horse.schvung.equilab.react

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import androidx.core.content.ContextCompat
import horse.schvung.equilab.R

internal class RenameTextWatcher(
    private val currentName: String?,
    private val alertDialog: AlertDialog,
    private val activity: Activity
) : TextWatcher {
    /**
     * Only afterTextChanged matters here, so both of these callbacks are left empty.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(text: Editable) {
        // Disable the positive (Rename) button when the input text is empty or unchanged from the current name
        if (text.isNotEmpty() && text.toString() != currentName) {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
            // These colours match the disabled grey that RenameDialog sets when the dialog first
            // opens.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryText))
        } else {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorGrayDividerandIcons))
        }
    }
}
