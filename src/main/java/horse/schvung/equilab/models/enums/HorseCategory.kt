/*
 * Horse breed categories, each with a lowercase stored id, a fixed English eventName and a
 * translated label read from app resources. withId turns stored strings back into categories, and
 * isDeprecated flags SmallPony.
 */
package horse.schvung.equilab.models.enums

import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import java.util.Locale

enum class HorseCategory(private val id: String, val eventName: String) {
    Warmblood("horse", "Warmblood"),
    Thoroughbred("hotblood", "Thoroughbred"),
    Coldblood("coldblood", "Coldblood"),
    Icelandic("icelandic", "Icelandic"),
    GaitedHorse("gaitedhorse", "Gaited Horse"),
    Trotter("trotter", "Trotter"),
    Pony("pony","Pony") ,
    SmallPony("smallpony","Small pony"),
    Cob("cob", "Cob"),
    StockHorse("stockhorse", "Stock horse"),
    Other("other", "Other");

    companion object {
        /**
         * Input is lowercased with the root locale before it is compared to ids, so "PONY" gives
         * Pony. "Warmblood" matches no id because that id is "horse", so it is found by its name
         * instead. That name check is case-sensitive, and input that matches nothing returns null.
         */
        fun withId(id: String): HorseCategory? {
            // Falls back to matching the enum constant's name.
            return values().firstOrNull { id.lowercase(Locale.ROOT) == it.getId() }
                ?: values().firstOrNull { id == it.name }
        }
    }

    fun getId(): String {
        return id
    }

    /**
     * This is a getter, so the string is looked up through App.getInstance() on every access and
     * is not cached.
     */
    val translated: String get() = App.getInstance().getString(
        when (this) {
            Warmblood -> R.string.horse_type_warmblood
            Thoroughbred -> R.string.horse_type_hotblood
            Coldblood -> R.string.horse_type_coldblood
            Icelandic -> R.string.horse_type_icelandic
            GaitedHorse -> R.string.horse_type_gaited_horse
            Trotter -> R.string.horse_type_trotting_horse
            Pony -> R.string.horse_type_pony
            SmallPony -> R.string.horse_type_small_pony
            Cob -> R.string.horse_type_cob
            Other -> R.string.riding_discipline_other
            StockHorse -> R.string.horse_type_stock_horse
        }
    )

    /**
     * Only SmallPony returns true, and it still parses and translates like any other category.
     */
    fun isDeprecated(): Boolean {
        return this == SmallPony
    }
}
