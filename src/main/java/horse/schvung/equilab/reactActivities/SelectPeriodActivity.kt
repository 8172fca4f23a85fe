/*
 * Shows the "SelectPeriod" React screen with a toolbar and a native next button that starts
 * disabled. setNextEnabled switches the button between enabled with full alpha and disabled with
 * half alpha. Tapping the button sends "onTrendsSelectPeriodNext" to React, and the current user
 * id is passed in as the userId prop.
 */
package horse.schvung.equilab.reactActivities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType

import app.lannetro.AppUtils

class SelectPeriodActivity : ReactBaseActivity() {
  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_trends_select_period)
    findViewById<FrameLayout>(R.id.react_native_trends_select_period).addView(reactRootView)
    setSupportActionBar(findViewById<View>(R.id.trends_select_period_toolbar) as Toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)
    // The lookup may return null, which is why every later use of nextButton is null-safe.
    nextButton = findViewById(R.id.next_button)
    if (nextButton != null) {
      nextButton?.setOnClickListener { view -> onNextClicked(this) }
    }
    // Next stays disabled until setNextEnabled(true) is called.
    setNextEnabled(false)
    reactRootView?.setBackgroundResource(R.color.background_react_grey)
    val params = Bundle().apply {
      putString("userId", AppUtils.getCurrentUserId())
    }
    reactRootView?.startReactApplication(
      instanceManager,
      "SelectPeriod",
      params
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
    ScreenTrackingType.setReactScreen(this, "SelectPeriod")
    super.onResume()
  }

  /**
   * Declared here but assigned in onCreate; it is null until then, and setNextEnabled does nothing
   * while it is null.
   */
  var nextButton: ImageView? = null
  fun setNextEnabled(enabled: Boolean) {
    if (enabled) {
      nextButton?.setAlpha(1f)
      nextButton?.setEnabled(true)
    } else {
      // Half alpha shows the button as disabled as well as turning off its clicks.
      nextButton?.setAlpha(0.5f)
      nextButton?.setEnabled(false)
    }
  }

  companion object {
    private fun onNextClicked(activity: SelectPeriodActivity) {
      // Unlike SelectMedical, the React context is looked up at click time rather than stored when
      // the activity is created.
      activity.communicatorModule
        ?.sendEvent(activity.reactNativeHost.reactInstanceManager?.currentReactContext, "onTrendsSelectPeriodNext", null)
    }
  }
}
