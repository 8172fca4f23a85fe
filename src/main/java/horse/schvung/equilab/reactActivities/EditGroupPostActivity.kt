/*
 * Hosts the React Native "EditGroupPost" screen for writing or editing a post in a group, and
 * returns picked media to it through a promise. Through PromiseSession, prepare stores a promise
 * and getSession hands out the picker sheet. The sheet's callbacks then resolve that stored
 * promise with a map holding a path and a type, or with null on cancel, so prepare has to run
 * before the sheet is used. The toolbar close icon finishes the screen, and the publish menu item
 * sends a publishGroupPost event for React to handle.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import base.ReactBaseActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import app.ui.binding.ReactBaseWithToolbarBinding
import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.network.trainings.VideoAndImageHandler
import app.media.MediaPickerSheet
import app.lannetro.AppUtils
import app.lannetro.ImageUtils
import app.lannetro.PromiseSession

class EditGroupPostActivity : ReactBaseActivity(), PromiseSession {

    private val imagePicker = MediaPickerSheet(
        activity = this,
        allowVideo = true,
        onCancelled = { promise?.resolve(null) },
        onMediaReturned = { path, uri ->
            if (VideoAndImageHandler.isMp4(this, uri)) {
                val thumbnail = VideoAndImageHandler.createThumbnail(path)
                // If no thumbnail bitmap is produced, nothing is saved and "thumbnail" is stored
                // as null in the map.
                val thumbnailFilePath = thumbnail?.let { bitmap ->
                    ImageUtils.saveBitmapToFile(this, bitmap)
                }
                val pathString = "file://" + path
                val map = Arguments.createMap()
                map.putString("path", pathString)
                map.putString("type", "video")
                map.putString("thumbnail", thumbnailFilePath?.let { "file://$it" })
                promise?.resolve(map)
            } else {
                // Only the compressed copy's path is returned, never the original file.
                val compressedPath = ImageUtils.compressImageToFile(this, path)
                val pathString = "file://$compressedPath"
                val map = Arguments.createMap()
                map.putString("path", pathString)
                map.putString("type", "image")
                promise?.resolve(map)
            }
        }
    )

    override fun prepare(promise: Promise?) {
        this.promise = promise
    }

    override fun getSession(): MediaPickerSheet {
        return imagePicker
    }


    /**
     * Stays null until prepare is called. Since every resolve uses ?., a pick made with no
     * prepared promise is dropped silently.
     */
    private var promise: Promise? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ReactBaseWithToolbarBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.reactNativeBaseView.addView(getReactRootView())

        val toolbar: Toolbar = binding.reactBaseToolbar
        // The title is empty, so only the close icon and the menu appear.
        toolbar.title = ""
        toolbar.navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_close_white_24dp)

        setSupportActionBar(toolbar)

        // The post bundle is built by createIntent from a ReadableMap, and the groupId sits beside
        // it.
        val post = intent.getBundleExtra("post")
        val groupId = intent.getStringExtra("groupId")

        val bundle = Bundle()
        bundle.putBundle("post", post)
        bundle.putString("groupId", groupId)
        bundle.putString("userId", AppUtils.getCurrentUserId())

        getReactRootView()?.setBackgroundResource(R.color.background_react_grey)
        getReactRootView()?.startReactApplication(getInstanceManager(), "EditGroupPost", bundle);
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_group_post, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishes first and then lets the base class report navigation.
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Publishing is delegated to React through an event with no payload; the menu item is
        // handled the same way by every call.
        if (item.itemId == R.id.menu_publish) {
            val currentReactContext = reactNativeHost.reactInstanceManager.currentReactContext
            getCommunicatorModule()?.sendEvent(currentReactContext, "publishGroupPost", null)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // Tracking runs before super.onResume, which is the reverse of the order in the other
        // screens.
        SegmentAnalyticsScreen.EditGroupPost.trackScreen()
        super.onResume()
    }

    companion object {
        fun createIntent(
            context: Context,
            post: ReadableMap?,
            groupId: String
        ): Intent {
            val intent = Intent(context, EditGroupPostActivity::class.java).apply {
                // Arguments.toBundle turns the React map into a Bundle so it can travel as an
                // intent extra.
                putExtra("post", Arguments.toBundle(post))
                putExtra("groupId", groupId)
            }
            return intent
        }
    }
}
