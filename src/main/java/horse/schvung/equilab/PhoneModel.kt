/*
 * Maps the device manufacturer onto a fixed set of models; each key holds the manufacturer string,
 * which is compared case-insensitively.
 */
package horse.schvung.equilab

import android.os.Build

@Suppress("EnumEntryName")
enum class PhoneModel(val key: String) {
    HUAWEI("HUAWEI"), ONEPLUS("ONEPLUS"), SAMSUNG("SAMSUNG"), XIAOMI("XIAOMI"), MEIZU("MEIZU"),
    ASUS("ASUS"), WIKO("WIKO"), LENOVO("LENOVO"), OPPO("OPPO"), NOKIA("NOKIA"), SONY("SONY"), OTHER("Other");

    companion object {

        fun getDontKillMyAppUrl(): String {
            // Matches against every entry's key, while detectPhoneModel knows only four. For
            // example, manufacturer oppo yields the OPPO page path, and an unknown name falls back
            // to OTHER and the site root.
            val phoneModel = values().find { Build.MANUFACTURER.equals(it.key, true) } ?: OTHER
            return if (phoneModel == OTHER) {
                "https://dontkillmyapp.com/"
            } else {
                "https://dontkillmyapp.com/" + phoneModel.key.lowercase()
            }
        }

        fun detectPhoneModel(): PhoneModel {
            val phoneModel = Build.MANUFACTURER
            val isHuawei = phoneModel.equals("Huawei", true)
            val isOnePlus = phoneModel.equals("OnePlus", true)
            val isSamsung = phoneModel.equals("samsung", true)
            val isXiaomi = phoneModel.equals("xiaomi", true)
            // Any manufacturer besides these four, even one listed in the enum, returns OTHER.
            return when {
                isHuawei -> HUAWEI
                isOnePlus -> ONEPLUS
                isSamsung -> SAMSUNG
                isXiaomi -> XIAOMI
                else -> OTHER
            }
        }
    }
}
