/*
 * Makes a kotlinx.serialization Json builder write properties even when they hold default values.
 */
package horse.schvung.equilab.duringTraining

import kotlinx.serialization.json.JsonBuilder

internal object JsonSettingsInitializer : (JsonBuilder) -> Unit {
    override fun invoke(recurse: JsonBuilder) {
        recurse.encodeDefaults = true
    }
}
