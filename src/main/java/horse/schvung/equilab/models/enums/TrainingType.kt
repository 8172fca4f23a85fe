/*
 * Defines the training kinds a session can have, each with a fixed id string and a fixed English
 * event name, and maps each kind to localized full and short labels through Android string
 * resources. Full labels come from a caller-supplied Context, while short labels come from the
 * App.instance resources, so short labels need the application instance to exist. The companion
 * builds label arrays in declaration order, so index i of each array matches values()[i]. Lookup
 * by key accepts either the stored id or the constant's name.
 */
package horse.schvung.equilab.models.enums

import android.content.Context

import horse.schvung.equilab.R
import horse.schvung.equilab.network.App

import app.lannetro.MockSettings

/**
 * id is one of the two keys getWithKey matches; eventName is a fixed English string that does not
 * change with locale, unlike the resource-based labels below.
 */
enum class TrainingType(
    val id: String,
    val eventName: String,
) {
    /**
     * Declaration order is significant: the companion arrays are built from values(), so
     * reordering or inserting constants changes which label sits at each index.
     */
    ShowJumping("-KgsjZPxgZP7Nsj_cXvV", "Show Jumping"),
    Dressage("-KgsjZPxgZP7Nsj_cXvW", "Dressage"),
    FlatWork("-KgsjZPyo4n1dAYIvVQe", "Flatwork"),
    Hacking("-KgsjZPyo4n1dAYIvVQf", "Hacking"),
    Trotting("-KgsjZPyo4n1dAYIvVQg", "Trotting Training"),
    Canter("-KgsjZPyo4n1dAYIvVQh", "Gallop Training"),
    Fitness("-KgsjZPyo4n1dAYIvVQi", "Cardio"),
    Lungeing("-KgsjZPzi754NLdGfZ4p", "Lungeing"),
    LongReining("-KgsjZPzi754NLdGfZ4q", "Long reining"),
    Walk("-KgsjZPzi754NLdGfZ4r", "Walk Training"),
    Competition("-KgsjZPzi754NLdGfZ4s", "Competition"),
    Poles("-KgsjZPzi754NLdGfZ4t", "Poles"),
    Eventing("-KgsjZPzi754NLdGfZ4u", "Eventing"),
    Strength("-KgsjZPzi754NLdGfZ4v", "Strength"),
    Driving("-KgsjZPzi754NLdGfZ4y", "Driving"),
    WesternRiding("-KgsjZPzi754NLdGfZ4a", "Western Riding"),
    Groundwork("-KgsjZPzi754NLdGfZ4c", "Groundwork"),
    CrossCountry("-KgsjZPzi754NLdGfZ4i", "Cross Country"),
    EnduranceRiding("-KgsjZPzi754NLdGfZ4z", "Endurance Riding"),
    Hunting("-KgsjZPzi754NLdGfZ4l", "Hunting"),
    Reining("-KgsjZPzi754NLdGfZ4m", "Reining"),
    BarrelRacing("-KgsjZPzi754NLdGfZ4n", "Barrel Racing"),
    WesternPleasure("-KgsjZPzi754NLdGfZ4b", "Western Pleasure"),
    WorkingEquitation("-KgsjZPzi754NLdGfZ4d", "Working Equitation"),
    Polocrosse("-KgsjZPzi754NLdGfZ4e", "Polocrosse"),
    Polo("-KgsjZPzi754NLdGfZ4g", "Polo"),
    Other("-KgsjZPzi754NLdGfZ4f", "Other");

    /**
     * Short label for this type, read fresh on every access. The when is used as an expression
     * over the enum, so adding a constant will not compile until a case is added here.
     */
    val abbTranslated: String
        get() {
            val stringId = when (this) {
                Canter -> R.string.training_type_gallop_training_short
                Trotting -> R.string.training_type_trotting_training_short
                LongReining -> R.string.training_type_long_reining_short
                Lungeing -> R.string.training_type_lungeing_short
                Groundwork -> R.string.training_type_groundwork_short
                ShowJumping -> R.string.training_type_show_jumping_short
                Dressage -> R.string.training_type_dressage_short
                FlatWork -> R.string.training_type_flatwork_short
                // When the GB English flag is set, the literal is returned straight from the
                // getter and the resource lookup below is skipped; otherwise the resource id flows
                // on to getString.
                Hacking -> if (MockSettings.instance.isGbEnglishLocale) return "Ha" else R.string.training_type_hacking_short
                Fitness -> R.string.training_type_cardio_short
                Walk -> R.string.training_type_walk_training_short
                Competition -> R.string.training_type_competition_short
                Poles -> R.string.training_type_poles_short
                Eventing -> R.string.training_type_eventing_short_
                Strength -> R.string.training_type_strength_short
                Driving -> R.string.training_type_driving_short
                WesternRiding -> R.string.training_type_western_riding_short
                CrossCountry -> R.string.training_type_cross_country_short
                EnduranceRiding -> R.string.training_type_endurance_riding_short
                Hunting -> R.string.training_type_hunting_short
                Reining -> R.string.training_type_reining_short
                BarrelRacing -> R.string.training_type_barrel_racing
                WesternPleasure -> R.string.training_type_western_pleasure_short
                WorkingEquitation -> R.string.training_type_working_equitation_short
                Polocrosse -> R.string.training_type_polocrosse_short
                Polo -> R.string.training_type_polo_short
                Other -> R.string.training_type_other_short
            }
            // Resolves against the application's resources rather than an Activity's, so it works
            // without a Context argument.
            return App.instance.resources.getString(stringId)
        }

    /**
     * Full localized label resolved through the given Context; like abbTranslated, its when must
     * cover every constant.
     */
    fun getTranslated(context: Context): String {
        val stringId = when (this) {
            Canter -> R.string.training_type_gallop_training
            Trotting -> R.string.training_type_trotting_training
            LongReining -> R.string.training_type_long_reining
            Lungeing -> R.string.training_type_lungeing
            Groundwork -> R.string.training_type_groundwork
            ShowJumping -> R.string.training_type_show_jumping
            Dressage -> R.string.training_type_dressage
            FlatWork -> R.string.training_type_flatwork
            // Same GB English bypass as the short label: the literal returns early, so
            // context.getString is never called for Hacking in that case.
            Hacking -> if (MockSettings.instance.isGbEnglishLocale) return "Hacking" else R.string.training_type_hacking
            Fitness -> R.string.training_type_cardio
            Walk -> R.string.training_type_walk_training
            Competition -> R.string.training_type_competition
            Poles -> R.string.training_type_poles
            Eventing -> R.string.training_type_eventing
            Strength -> R.string.training_type_strength
            Driving -> R.string.training_type_driving
            WesternRiding -> R.string.training_type_western_riding
            CrossCountry -> R.string.training_type_cross_country
            EnduranceRiding -> R.string.training_type_endurance_riding
            Hunting -> R.string.training_type_hunting
            Reining -> R.string.training_type_reining
            BarrelRacing -> R.string.training_type_barrel_racing
            WesternPleasure -> R.string.training_type_western_pleasure
            WorkingEquitation -> R.string.training_type_working_equitation
            Polocrosse -> R.string.training_type_polocrosse
            Polo -> R.string.training_type_polo
            Other -> R.string.training_type_other
        }
        return context.getString(stringId)
    }

    /**
     * True for exactly three types (LongReining, Lungeing, Groundwork); every other type,
     * including Other, gives false.
     */
    fun isGaitless(): Boolean = when (this) {
        LongReining -> true
        Lungeing -> true
        Groundwork -> true
        else -> false
    }

    /**
     * True only for Canter and Trotting. These constants still appear in values(), so both label
     * arrays and getWithKey still include them.
     */
    val isDeprecated: Boolean
        get() = when (this) {
            Canter -> true
            Trotting -> true
            else -> false
        }

    companion object {
        /**
         * Full labels in declaration order, e.g. index 1 holds Dressage's label because Dressage
         * is the second constant.
         */
        fun getTranslatedAsList(context: Context) =
            Array(TrainingType.values().size) { i ->
                TrainingType.values()[i].getTranslated(context)
            }

        /**
         * A getter, not a stored array, so every read rebuilds the array and reflects the current
         * resource configuration.
         */
        val abbTranslatedAsList: Array<String>
            get() = Array(TrainingType.values().size) { i ->
                TrainingType.values()[i].abbTranslated
            }

        /**
         * Linear scan in declaration order that returns the first type whose id or constant name
         * equals the key exactly. For example, both "Dressage" and Dressage's id give Dressage,
         * while "dressage" gives null because the comparison is case-sensitive.
         */
        fun getWithKey(key: String): TrainingType? {
            for (t in TrainingType.values())
                if (t.id == key || t.name == key)
                    return t
            return null
        }
    }
}
