/*
 * Displays the React Native "LikeList" module under a native toolbar with an up arrow. Intent
 * extras are repacked into props: type passes through when present, postId and ownerId are nested
 * under a feed bundle, and a reactions bundle is forwarded as is. The up arrow runs the default
 * back behaviour, and onResume registers the screen name for tracking before the superclass
 * resumes.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType

class LikeList: ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_like_list)

        findViewById<FrameLayout>(R.id.react_native_like_list).addView(reactRootView)

        setSupportActionBar(findViewById(R.id.like_list_toolbar))

        supportActionBar?.title = getString(R.string.feed_likes)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val type: String? = intent.getStringExtra("type")
        val postId: String? = intent.getStringExtra("postId")
        val ownerId: String? = intent.getStringExtra("ownerId")
        val reactions: Bundle? = intent.getBundleExtra("reactions")

        val extras = Bundle()

        type?.let {
            extras.putString("type", it)
        }

        // If either id is null, no feed key is set at all, so the React side never receives a
        // half-filled feed. For example, postId present with ownerId null gives no feed.
        if (postId != null && ownerId != null) {
            val feedBundle = Bundle()
            feedBundle.putString("postId", postId)
            feedBundle.putString("ownerId", ownerId)
            extras.putBundle("feed", feedBundle)
        }

        reactions?.let {
            extras.putBundle("reactions", it)
        }

        reactRootView?.setBackgroundResource(R.color.background_react_grey)

        reactRootView?.startReactApplication(reactInstanceManager, "LikeList", extras)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(activity = this, moduleName = "LikeList")
        super.onResume()
    }
}
