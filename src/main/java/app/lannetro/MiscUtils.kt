package app.lannetro

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Nested maps are compared recursively, and lists are compared after toSet is applied to both. A
 * key missing from other matches a null value.
 */
fun Map<*, *>.deepEquals(other: Map<*, *>): Boolean {
    if (this === other) return true
    if (size != other.size) return false
    return this.all { (key, value1) ->
        val value2 = other[key]
        when {
            value1 is Map<*, *> && value2 is Map<*, *> -> value1.deepEquals(value2)
            value1 is List<*> && value2 is List<*> -> value1.toSet() == value2.toSet()
            else -> value1 == value2
        }
    }
}

fun JSONObject.optStringOrNull(name: String): String? {
    return if (has(name)) getString(name) else null
}

// Class name cut to 23 characters.
fun Any.simpleClassName(): String {
    val name = javaClass.simpleName
    return if (name.length > 23) name.substring(0, 23) else name
}

/**
 * Null, NaN and infinities give 0; roundToInt would throw on NaN.
 */
val Double?.rounded: Int
    get() =
        this?.takeIf { !it.isNaN() && !it.isInfinite() }
            ?.roundToInt() ?: 0

/**
 * The English locale keeps a dot as the separator, so 3.14159.format(2) gives "3.14".
 */
fun Double.format(decimals: Int): String {
    return "%.${decimals}f".format(Locale.ENGLISH, this)
}

fun File.fileUri(context: Context): Uri {
    // The authority must match a provider declared as packageName plus ".provider".
    return FileProvider.getUriForFile(
        context,
        "${context.applicationContext.packageName}.provider",
        this
    )
}

object MiscUtils {
    /**
     * Gives the screen the blue-gray status bar of the training screens.
     */
    fun setupWindow(activity: android.app.Activity) {
        // Without this flag the status bar colour set on the next line is not drawn.
        activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.statusBarColor = androidx.core.content.ContextCompat.getColor(activity, horse.schvung.equilab.R.color.colorBlueGray)
    }
}
