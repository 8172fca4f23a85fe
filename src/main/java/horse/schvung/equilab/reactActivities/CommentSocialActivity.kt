/*
 * Shows the React Native "Comments" component for one feed post, under a toolbar titled with the
 * comment string and a back arrow that finishes the activity. The post arrives as the
 * "postContentMap" bundle extra and is passed unchanged as the "item" prop along with the current
 * user id. The root view gets a grey background and is started before being placed in the layout's
 * container. Each resume records "Comments" as the current React screen.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import base.ReactBaseActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType
import app.lannetro.AppUtils

class CommentSocialActivity : ReactBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_react_base_with_toolbar)

        val toolbar = findViewById<Toolbar>(R.id.react_base_toolbar)

        toolbar.title = ""
        toolbar.title = getString(R.string.feed_comment)
        toolbar.navigationIcon =
            getDrawable(R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener { finish() }

        val postContentBundle = intent.getBundleExtra("postContentMap")

        val props = Bundle().apply {
            // If the extra is missing, the prop is null.
            putBundle("item", postContentBundle)
            putString("userId", AppUtils.getCurrentUserId())
        }

        mReactRootView?.setBackgroundResource(R.color.background_react_grey)

        mReactRootView?.startReactApplication(
            mReactInstanceManager,
            "Comments",
            props
        )

        val viewContainer = findViewById<FrameLayout>(R.id.react_native_base_view)
        viewContainer.addView(mReactRootView)
    }

    override fun onResume() {
        ScreenTrackingType.setReactScreen(this, "Comments")

        super.onResume()
    }
}
