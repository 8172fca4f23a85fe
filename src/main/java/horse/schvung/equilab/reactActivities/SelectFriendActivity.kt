/*
 * Shows the "SelectFriend" React Native screen under a native toolbar. The "params" bundle extra
 * supplies the toolbar title and is also passed to React unchanged as its initial props. Up
 * navigation triggers the back behaviour, and each resume records the React screen name for
 * tracking.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.Toolbar

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType

class SelectFriendActivity : ReactBaseActivity() {
  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_select_contact)
    findViewById<FrameLayout>(R.id.react_native_select_contact).addView(reactRootView)
    // May be null; the title then stays null and startReactApplication receives null as well.
    val bundle = intent.getBundleExtra("params")
    setSupportActionBar(findViewById<View>(R.id.select_contact_toolbar) as Toolbar)
    val title = bundle?.getString("title")
    supportActionBar?.title = title
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)
    reactRootView?.setBackgroundResource(R.color.background_react_grey)
    reactRootView?.startReactApplication(
      instanceManager,
      "SelectFriend",
      bundle
    )
  }

  public override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Runs the default back behaviour and then still falls through to super's handling.
    if (item.itemId == android.R.id.home) {
      super.onBackPressed()
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onResume() {
    ScreenTrackingType.setReactScreen(this, "SelectFriend")
    super.onResume()
  }
}
