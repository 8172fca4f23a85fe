/*
 * Lists riding disciplines with stable numeric ids and English event names, plus labels taken from
 * the app's string resources. Lookups work by id or by the localized label. The picker list leaves
 * out deprecated entries, sorts by label and puts OTHER last. Because label matching uses the
 * current locale's text, a label saved under another language does not resolve.
 */
package horse.schvung.equilab.models.enums

import horse.schvung.equilab.R
import horse.schvung.equilab.network.App

/**
 * id is what getById matches, and eventName is a fixed English name that does not depend on the
 * locale.
 */
enum class Discipline(val id: Int, val eventName: String) {
    SHOW_JUMPING(0, "Show Jumping"),
    DRESSAGE(1, "Dressage"),
    EVENTING(2, "Eventing"),
    ENDURANCE_RIDING(3, "Endurance Riding"),
    WESTERN_RIDING(4, "Western Riding"),
    COMBINED_DRIVING(5, "Combined Riding"),
    HARNESS_RACING(6, "Harness Racing"),
    VAULTING(7, "Vaulting"),
    HORSEBALL(8, "Horseball"),
    POLO(9, "Polo"),
    EXERCISE_RIDING(10, "Exercise Riding"),
    OTHER(11, "Other"),
    ALL_AROUND(12, "All"),
    HUNTING(13, "Hunting"),
    ICELANDIC_RACING(14, "Icelandic Racing"),
    TRAIL_RIDING(15, "Trail Riding");

    val translated: String get() {
        val resources = App.context.resources
        return when (this) {
            SHOW_JUMPING -> resources.getString(R.string.riding_discipline_show_jumping)
            DRESSAGE -> resources.getString(R.string.riding_discipline_dressage)
            EVENTING -> resources.getString(R.string.riding_discipline_eventing)
            ENDURANCE_RIDING -> resources.getString(R.string.riding_discipline_endurance_riding)
            WESTERN_RIDING -> resources.getString(R.string.riding_discipline_western_riding)
            COMBINED_DRIVING -> resources.getString(R.string.riding_discipline_combined_driving)
            HARNESS_RACING -> resources.getString(R.string.riding_discipline_harness_racing)
            VAULTING -> resources.getString(R.string.riding_discipline_vaulting)
            HORSEBALL -> resources.getString(R.string.riding_discipline_horseball)
            POLO -> resources.getString(R.string.riding_discipline_polo)
            EXERCISE_RIDING -> resources.getString(R.string.riding_discipline_exercise_riding)
            OTHER -> resources.getString(R.string.riding_discipline_other)
            ALL_AROUND -> resources.getString(R.string.riding_discipline_all_round)
            HUNTING -> resources.getString(R.string.riding_discipline_hunting)
            ICELANDIC_RACING -> resources.getString(R.string.riding_discipline_icelandic_racing)
            TRAIL_RIDING -> resources.getString(R.string.riding_discipline_trail_riding)
        }
    }

    /**
     * These four can still be found by getById and getByTranslateName, but
     * getAllDisciplineTranslated leaves them out.
     */
    val isDeprecated: Boolean
        get() {
            return when (this) {
                VAULTING -> true
                HORSEBALL -> true
                POLO -> true
                EXERCISE_RIDING -> true
                else -> false
            }
        }

    companion object {
        /**
         * Returns null when no current-locale label matches. If two labels were equal, the first
         * in declaration order would win.
         */
        fun getByTranslateName(name: String): Discipline? {
            return Discipline.values()
                .find { it.translated == name }
        }

        fun getById(id: Int): Discipline? {
            return Discipline.values()
                .find { it.id == id }
        }

        /**
         * For example, labels Dressage, Other and Eventing come out as Dressage, Eventing, Other.
         * The rest are ordered by plain String.compareTo, which is case-sensitive and does not use
         * locale collation.
         */
        fun getAllDisciplineTranslated(): List<String> {
            return Discipline.values().filter {
                it.isDeprecated.not()
            }.sortedWith { p1, p2 ->
                // OTHER always goes last
                when {
                    p1 == Discipline.OTHER -> 1
                    p2 == Discipline.OTHER -> -1
                    else -> p1.translated.compareTo(p2.translated)
                }
            }.map {
                it.translated
            }
        }
    }
}
