package core.app.common

import android.app.Activity
import app.lannetro.LoadingDialog

/**
 * The progress HUD that React shows and hides: the app's loading dialog.
 */
class ProgressDialog(activity: Activity) {
    private val dialog = LoadingDialog(activity)

    fun show() = dialog.showLoading()

    fun hide() = dialog.hideLoading()
}
