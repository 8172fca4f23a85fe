package launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/** The phone's Google Play services, which the host provides: present and up to date (robolectric.properties). */
@Implements(GoogleApiAvailability::class)
class PlayServicesPresent {
    @Implementation
    fun isGooglePlayServicesAvailable(context: android.content.Context): Int = ConnectionResult.SUCCESS
}

/**
 * Android creates the content providers of the app's manifest as its process starts (the Facebook
 * SDK initialises itself in one); Robolectric creates one only when it is first asked for, so the
 * host asks for each.
 */
fun startProviders(app: android.app.Application) =
    app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS).providers
        ?.forEach { app.contentResolver.acquireContentProviderClient(it.authority)?.close() }

/**
 * The host's part of a start: the app from its manifest, MainActivity by its launcher intent (or
 * by a tapped deep link, `-Dlink=horse.schvung.equilab://...`), then each activity the app asks
 * for, in turn, on a phone of 360 by 740 dp. For each it prints the class and the texts on screen
 * and saves a picture under target/launch/. Run: mvn -B -o test -Dtest=Launcher [-Dlink=URI]
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class Launcher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        startProviders(app)
        val link = System.getProperty("link")
        var next: Intent? = if (link.isNullOrEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
            .setClassName(app, "horse.schvung.equilab.MainActivity")
        val dir = File("target/launch").apply { mkdirs() }
        var step = 0
        while (next != null && step < 8) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("== ${type.name}")
            texts(activity.window.decorView).forEach { println("   $it") }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(dir, "${++step}-${type.simpleName}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            next = shadowOf(app).nextStartedActivity
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
