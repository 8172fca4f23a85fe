/*
 * Opens the share variant of the images screen for a ride whose only stored image is not
 * decodable. The ride document and its image object are written first, under the `trainingimages/`
 * path of the configured bucket. The screen is then launched with the same extras the share
 * navigation builds. The test waits until the pager reports its page count.
 */
package horse.schvung.equilab.settings.pictures

import android.content.Intent
import androidx.viewpager.widget.ViewPager
import app.lannetro.signInNewUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.poll
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import training.Training

@RunWith(RobolectricTestRunner::class)
class ImagesActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A ride whose one stored photo is not a picture still opens its share screen with the map and satellite snapshots. */
    @Test
    fun aRideWithAPhotoThatIsNoPictureStillOffersItsMapSnapshotsToShare() {
        signInNewUser()
        val uid = FirebaseAuth.getInstance().uid!!
        val id = "share-$uid"
        // The images map names one file, `<id>.jpg`, which is the object uploaded on the next
        // line.
        Training.documentRef(id).set(Training(id = id, user = uid, images = mapOf("$id.jpg" to true)))
        // The uploaded bytes are plain text, so loading this photo fails, while the ride still
        // lists it.
        FirebaseStorage.getInstance().getReferenceFromUrl(app.getString(R.string.bucket_ref)).child("trainingimages/$id.jpg")
            .putBytes("not a picture".toByteArray(), StorageMetadata.Builder().build())

        // The intent NativeNavigationModule.openShareImages builds for a ride without horse or gaitless flags.
        val intent = Intent(app, ImagesActivity::class.java).putExtra("isShare", true).putExtra("trainingId", id)
            .putExtra("horseId", null as String?).putExtra("gaitlessFlags", null as ArrayList<String>?).putExtra("source", "summary")
        val screen = Robolectric.buildActivity(ImagesActivity::class.java, intent).setup().get()

        // The count is `null` until the pager has an adapter, so `poll` keeps asking for it; two
        // pages means the map and satellite snapshots are offered while the broken photo is not.
        assertEquals(2, poll { screen.findViewById<ViewPager>(R.id.viewPager).adapter?.count })
    }
}
