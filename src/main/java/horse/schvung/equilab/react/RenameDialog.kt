/*
 * Shows an alert with a text field prefilled with the current name. The promise resolves with the
 * entered name on Rename, or with null on cancel or when no activity is available. The Rename
 * button starts disabled, and RenameTextWatcher enables it only once the text differs from the
 * original and is not empty. refreshGroup separately asks a GroupActivity, if one is in front, to
 * share its group link.
 */
package horse.schvung.equilab.react

import android.app.AlertDialog
import android.content.DialogInterface
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import horse.schvung.equilab.R
import horse.schvung.equilab.reactActivities.GroupActivity

internal class RenameDialog(
    private val reactContext: ReactApplicationContext
) {
    fun showRenameDialog(displayName: String, promise: Promise) {
        // With no activity the promise resolves with null, just as a cancel would.
        val activity = reactContext.currentActivity ?: run {
            promise.resolve(null)
            return
        }
        val inflater = activity.layoutInflater
        // The password layout is reused, and the input type is set below to plain text so the name
        // is shown normally.
        val dialogView = inflater.inflate(R.layout.password_edit_text, null)

        val text = dialogView.findViewById<TextView>(R.id.password_text)
        text.setText(R.string.horse_records_rename_text)
        val input = dialogView.findViewById<EditText>(R.id.password_input)
        input.setText(displayName)
        input.inputType = InputType.TYPE_CLASS_TEXT

        val alertDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.horse_records_rename_title)
            .setView(dialogView)
            .setCancelable(true)
            .setOnCancelListener {
                // Resolve with null when the dialog is cancelled
                promise.resolve(null)
            }
            .setNegativeButton(R.string.general_cancel) { d, _ -> d.cancel() }
            .setPositiveButton(R.string.general_rename, DialogInterface.OnClickListener { d, _ ->
                // Resolve with the new name
                promise.resolve(input.text.toString())
                // Dismissing does not fire the cancel listener, so the promise is resolved only
                // once.
                d.dismiss()
            }).create()
        alertDialog.show()
        // AlertDialog buttons exist only after show(), so this has to follow it.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorGrayDividerandIcons))

        // The watcher is added after setText, so the prefilled name does not trigger it, and the
        // button stays disabled until the user edits.
        input.addTextChangedListener(RenameTextWatcher(
            displayName,
            alertDialog,
            activity
        ))
    }

    fun refreshGroup() {
        (reactContext.currentActivity as? GroupActivity)?.shareGroupLink()
    }
}
