/*
 * Shows a single-choice list dialog backed by PickerAdapter and reports the tapped item through a
 * callback, or shows a plain message dialog when the list is empty and an empty message was given.
 */
package app.lannetro

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import androidx.annotation.StringRes
import horse.schvung.equilab.R

class ItemPickerDialog(val activity: Activity, val items: MutableList<PickerItem>, val emptyMessage: String? = null) {
    /**
     * Shows a single choice picker dialog
     */
    fun showPicker(
        selectedValue: String?,
        placeholderIcon: Int?,
        @StringRes titleResId: Int? = null,
        title: String? = null,
        choosenItem: (item: PickerItem) -> Unit
    ): PickerAdapter? {
        // Handle empty data
        if (items.isEmpty() && emptyMessage != null) {
            showMessage(emptyMessage)
            return null
        }

        // The adapter gets the same list the click handler reads, so a tapped position maps
        // straight to items[which].
        val mapPickerAdapter = PickerAdapter(
            selectedValue,
            activity,
            R.layout.standard_picker_item, items, placeholderIcon
        )
        val pickerBuilder = AlertDialog.Builder(activity)

        if (titleResId != null) {
            pickerBuilder.setTitle(titleResId)
        }
        // When both titles are given, the string title is set last and wins.
        if (title != null) {
            pickerBuilder.setTitle(title)
        }


        pickerBuilder.setAdapter(mapPickerAdapter) { dialog: DialogInterface, which: Int ->
            choosenItem(items[which])

            dialog.dismiss()
        }
        val selectPickerDialog = pickerBuilder.create()
        selectPickerDialog.show()

        // Null only in the empty-message case; an empty list with no message still opens an empty
        // picker.
        return mapPickerAdapter
    }

    fun showMessage(message: String) {
        val messageBuilder = AlertDialog.Builder(activity)

        messageBuilder.setMessage(message)

        messageBuilder.create().show()
    }

}
