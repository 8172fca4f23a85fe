/*
 * Two horse user roles, each exposing a lowercase string id through getId.
 */
package horse.schvung.equilab.models.enums

/**
 *  Horse User Roles
 */
enum class HorseUserRole(private val id: String) {
    CORIDER("corider"),
    ADMIN("admin"),
    ;

    fun getId(): String {
        return id;
    }
}
