/*
 * Holds one picker entry, with an optional image and help dialog text.
 */
package app.lannetro

data class PickerItem (
    val id: String,
    val image: String? = null,
    val text: String,
    val helpDialogTitle: String? = null,
    val helpDialogDescription: String? = null
)
