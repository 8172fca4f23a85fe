package core.app.common

import android.app.Activity
import android.app.AlertDialog
import app.lannetro.PickerAdapter
import app.lannetro.PickerItem
import core.app.common.dialogs.UserSelectionListener
import horse.schvung.equilab.R

/**
 * Single choice picker of users. It starts with the given rows; more are added to the adapter
 * that build returns, for example by CoRiderProfilesListener.
 */
class UserPickerDialogBuilder(private val activity: Activity, private val users: ArrayList<PickerItem>) {
    fun build(selectedId: String?, placeholderIcon: Int, listener: UserSelectionListener, title: String? = null): PickerAdapter {
        val adapter = PickerAdapter(selectedId, activity, R.layout.standard_picker_item, users, placeholderIcon)
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setAdapter(adapter) { dialog, which ->
                listener.onUserSelected(users[which])
                dialog.dismiss()
            }
            .create()
            .show()
        return adapter
    }
}
