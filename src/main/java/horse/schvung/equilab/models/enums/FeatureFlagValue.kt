/*
 * Two flag states, each exposing a lowercase string id through getId.
 */
package horse.schvung.equilab.models.enums

enum class FeatureFlagValue(private val id: String) {
    ENABLED("enabled"),
    DISABLED("disabled");

    fun getId(): String {
        return id;
    }
}
