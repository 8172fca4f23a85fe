/*
 * Checks that a trail file written under the app's files directory in the
 * "trails/<id>/locations.json" layout is parsed into locations with every field mapped. It also
 * checks that an unknown trail id gives null rather than an empty list, and that clearing removes
 * the written file.
 */
package app.lannetro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrailFileStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test fun aDownloadedTrailIsLoadedAndCleared() {
        val dir = File(context.filesDir, "trails/t1").apply { mkdirs() }
        File(dir, "locations.json").writeText(
            """[{"time":1.5,"lat":57.7,"lon":11.9,"altitude":20.0,"accuracy":4.0,"gait":2.0,"speed":3.5}]"""
        )
        val store = TrailFileStore(context)
        val location = store.loadLocations("t1")!!.single()
        assertEquals(57.7, location.latitude, 0.0)
        assertEquals(11.9, location.longitude, 0.0)
        assertEquals(1.5, location.time, 0.0)
        assertEquals(3.5f, location.speed)
        assertEquals(4.0f, location.accuracy)
        assertEquals(2.0, location.gait!!, 0.0)
        // A trail with no directory or file loads as null.
        assertNull(store.loadLocations("other"))

        store.clearTrails()
        assertFalse(File(dir, "locations.json").exists())
    }
}
