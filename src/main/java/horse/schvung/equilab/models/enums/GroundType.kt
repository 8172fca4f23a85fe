/*
 * Ground surface choices, each with a stored string id and a label read from resources. NOT_SET is
 * a placeholder that hasSaveableId excludes when saving.
 */
package horse.schvung.equilab.models.enums

import android.content.Context
import horse.schvung.equilab.R

enum class GroundType(private val id: String) {
    NOT_SET("NOT_SET"),
    SOFT("Soft Paddock"),
    MEDIUM("Medium Paddock"),
    HARD("Hard Paddock"),
    TRACK("Out on Tracks");

    companion object {
        /**
         * The match is exact and case-sensitive, and null or unknown ids return null rather than
         * NOT_SET.
         */
        fun withId(id: String?) = values().firstOrNull { id == it.getId() }
    }

    fun getId(): String {
        return id;
    }

    fun getString(ctx: Context) = when (this) {
        NOT_SET -> ctx.getString(R.string.general_not_set)
        SOFT -> ctx.getString(R.string.ground_type_soft)
        MEDIUM -> ctx.getString(R.string.ground_type_medium)
        HARD -> ctx.getString(R.string.ground_type_hard)
        TRACK -> ctx.getString(R.string.horse_gait_mixed)
    }

    fun hasSaveableId() = this != NOT_SET
}
