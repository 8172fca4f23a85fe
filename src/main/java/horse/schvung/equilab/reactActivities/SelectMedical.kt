/*
 * Hosts the "SelectMedical" React screen inside the training-types layout. Neither the done icon
 * nor the system back button closes the activity; both send "onSelectMedicalDoneClick" to React
 * through communicatorModule. The activity closes only through finishWithMedicalType, which
 * returns the choice under "medicalType" with RESULT_OK. The initial props hold the current
 * selection from the "medicalType" extra, with any "bundle" extra merged in.
 */
package horse.schvung.equilab.reactActivities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar

import com.facebook.react.bridge.ReactContext

import base.ReactBaseActivity

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.ScreenTrackingType

import app.ui.binding.SelectTrainingTypesBinding

class SelectMedical : ReactBaseActivity() {
  var reactContext: ReactContext? = null
  lateinit var binding: SelectTrainingTypesBinding
  /**
   * Guards finishWithMedicalType so that only the first call sets a result and finishes; later
   * calls return at once.
   */
  var resultSent = false

  @Override
  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = SelectTrainingTypesBinding.inflate(
      getLayoutInflater()
    )
    setContentView(binding.getRoot())
    binding.reactNativeSelectTrainingTypes.addView(reactRootView)
    setSupportActionBar(findViewById<View>(R.id.select_training_types_toolbar) as Toolbar)
    // Captured once here, and every event sent later uses this stored value rather than a fresh
    // lookup.
    reactContext = reactNativeHost.reactInstanceManager.currentReactContext

    val bundle = Bundle()
    val extras = intent.extras
    if (intent.hasExtra("medicalType")) {
      bundle.putString("selected", intent.getStringExtra("medicalType"))
    }

    val loadIcon = findViewById<ImageView>(R.id.leftButtonSelectTrainingTypes)
    loadIcon.setOnClickListener { view -> onDoneClicked(this) }

    if (intent.hasExtra("bundle")) {
      // Bundle.putAll overwrites existing keys, so a "selected" entry inside this extra replaces
      // the value taken from medicalType.
      bundle.putAll(extras?.getBundle("bundle"))
    }

    reactRootView?.startReactApplication(
      instanceManager,
      "SelectMedical",
      bundle
    )
  }

  override fun onResume() {
    ScreenTrackingType.setReactScreen(this, "SelectMedical")
    super.onResume()
  }

  /**
   * super is not called, so pressing back only notifies React and keeps the activity open.
   */
  override fun onBackPressed() {
    communicatorModule
      ?.sendEvent(reactContext, "onSelectMedicalDoneClick", null)
  }

  fun finishWithMedicalType(medicalType: String) {
    if (resultSent)
      return
    resultSent = true

    val data = Intent()
    data.putExtra("medicalType", medicalType)
    setResult(Activity.RESULT_OK, data)
    finish()
  }

  companion object {
    /**
     * Sends the same event as onBackPressed, using the context stored on the activity.
     */
    private fun onDoneClicked(activity: SelectMedical) {
      activity.communicatorModule
        ?.sendEvent(activity.reactContext, "onSelectMedicalDoneClick", null)
    }
  }
}
