package horse.schvung.equilab.training

import ci.c

object JsonSettingsInitializer: (c) -> Unit {
    /**
     * This lets the object stand in for any (c) -> Unit; its only action is builder.c(true).
     */
    override fun invoke(builder: c) {
        builder.c(true)
    }

}
