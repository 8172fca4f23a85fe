/*
 * A Json builder block that turns on encodeDefaults, so properties equal to their default values
 * are still written out.
 */
package horse.schvung.equilab.react

import kotlinx.serialization.json.JsonBuilder

internal object JsonSettings : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        builder.encodeDefaults = true
    }
}
