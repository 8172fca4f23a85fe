/*
 * Checks that `ShareAnnotator.annotate` scales a large photo down and draws the ride's figures
 * onto it. The input is a white 4000×3000 bitmap and a training with set total time, distance and
 * walk time.
 */
package horse.schvung.equilab.settings.pictures

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import horse.schvung.equilab.models.Horse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import training.Training

@RunWith(RobolectricTestRunner::class)
class ShareAnnotatorTest {
    @Test fun thePictureIsScaledAndTheTrainingsFiguresAreDrawnOnIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // One hour in total, 8000 metres and 1200 seconds of walk, so the drawn figures have
        // non-zero values.
        val training = Training(id = "share-1").apply { total.time = 3600.0; total.distance = 8000.0; walk.time = 1200.0 }
        val photo = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val shared = ShareAnnotator(training, Horse(id = "share-horse", name = "Blesi")).annotate(photo, activity)
        // The 4000 px width comes out as 1200, and the height follows at the same 4:3 ratio: 3000
        // × 1200 / 4000 = 900.
        assertEquals(1200, shared.width)
        assertEquals(900, shared.height)
        // A pixel at the horizontal centre, 10 px above the bottom edge, is no longer white, so
        // the figures are drawn along the bottom of the picture.
        assertTrue(shared.getPixel(600, 890) != Color.WHITE)
    }
}
