/*
 * Shows and hides a blocking, non-cancelable loading dialog for an activity, posting both actions
 * to the UI thread so they may be called from any thread.
 */
package app.lannetro

import android.app.Activity
import android.app.Dialog
import horse.schvung.equilab.R

class LoadingDialog(private val act: Activity) {

    private var dialog: Dialog? = null

    fun showLoading() {
        act.runOnUiThread {
            // Reuses the dialog from an earlier call if it was not cleared.
            val dialog = this.dialog ?: Dialog(act)
            this.dialog = dialog
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            val view = act.layoutInflater.inflate(R.layout.dialog_loading_with_text, null)
            dialog.setContentView(view)

            // Skips showing while the activity is finishing.
            if (!act.isFinishing) {
                dialog.show()
            }
        }
    }

    fun hideLoading() {
        act.runOnUiThread {
            dialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                    // The reference is dropped only after a dismissal, so a dialog that was never
                    // shown is kept for reuse.
                    dialog = null
                }
            }
        }
    }

}
