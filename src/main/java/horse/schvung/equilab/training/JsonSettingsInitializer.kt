package horse.schvung.equilab.training

import kotlinx.serialization.json.JsonBuilder

object JsonSettingsInitializer: (JsonBuilder) -> Unit {
    /**
     * This lets the object stand in for any (JsonBuilder) -> Unit; its only action is builder.encodeDefaults = true.
     */
    override fun invoke(builder: JsonBuilder) {
        builder.encodeDefaults = true
    }

}
