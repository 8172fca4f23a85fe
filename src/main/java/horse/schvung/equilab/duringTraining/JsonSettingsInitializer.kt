package horse.schvung.equilab.duringTraining

import ci.c

/**
 * Holds no state, so this single object is shared by every caller.
 */
internal object JsonSettingsInitializer : (c) -> Unit {
    override fun invoke(recurse: c) {
        recurse.c(true)
    }
}
