/*
 * Profile of a user, whose display name joins the first and last names with a space.
 */
package horse.schvung.equilab.models

class UserProfile {
    var id: String = ""
    var firstName: String? = ""
    var lastName: String? = ""
    var picture: String? = null
    var hasPremium: Boolean? = false

    val prettyName: String
        get() = "$firstName $lastName"
}
