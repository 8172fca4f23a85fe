/*
 * Presents the "SelectGroupType" React screen and returns the chosen group type to the caller.
 * createIntent stores an optional initial type, which onCreate forwards as the initialType prop
 * only when it is present. returnSelectedType sets RESULT_OK with a "type" extra and finishes. The
 * toolbar arrow finishes without setting any result.
 */
package horse.schvung.equilab.reactActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen

import app.ui.binding.ReactBaseWithToolbarBinding

class SelectGroupTypeActivity : ReactBaseActivity() {
  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val binding = ReactBaseWithToolbarBinding.inflate(
      layoutInflater
    )
    setContentView(binding.getRoot())
    binding.reactNativeBaseView.addView(reactRootView)
    binding.reactBaseToolbar.let {
      it.title = getString(R.string.group_edit_group_type)
      it.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_ios_white)
      // Finishing without setResult leaves the caller with Android's default RESULT_CANCELED.
      it.setNavigationOnClickListener { view: View? ->
        finish()
      }
    }

    val initialtype = intent.getStringExtra("initialType")
    val bundle = Bundle().apply {
      // A null extra is skipped, so React sees no initialType key at all rather than a null value.
      if (initialtype != null) {
        putString("initialType", initialtype)
      }
    }
    reactRootView?.startReactApplication(
      instanceManager,
      "SelectGroupType",
      bundle
    )
  }

  override fun onResume() {
    super.onResume()
    SegmentAnalyticsScreen.SelectGroupType.trackScreen()
  }

  /**
   * The only place in this activity that sets a result.
   */
  fun returnSelectedType(type: String) {
    setResult(RESULT_OK, Intent().apply {
      putExtra("type", type)
    })

    finish()
  }

  companion object {
    fun createIntent(context: Context, initialType: String?): Intent {
      return Intent(context, SelectGroupTypeActivity::class.java).apply {
        putExtra("initialType", initialType)
      }
    }
  }
}
