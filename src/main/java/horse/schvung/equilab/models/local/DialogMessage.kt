/*
 * Holds a title and body text for a dialog message.
 */
package horse.schvung.equilab.models.local

data class DialogMessage(
    val title : String,
    val text : String
)
