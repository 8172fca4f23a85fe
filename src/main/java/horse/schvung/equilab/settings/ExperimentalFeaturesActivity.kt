/*
 * A settings screen of experimental-feature switches. Each switch stores its state in AppPrefs and
 * sends a settings-edited analytics event when toggled. The research-group switch also writes the
 * two join and allow timestamps to the signed-in user's Firestore document, or clears them. The
 * trails beta section is shown only when AppPrefs.joinedTrailsBetaAt is set, and the two
 * feedback-form links are formatted into their body texts.
 */
package horse.schvung.equilab.settings

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.FieldValue
import horse.schvung.equilab.R
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsSetting
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.ui.binding.ExperimentalFeaturesBinding

class ExperimentalFeaturesActivity : Activity() {

  private lateinit var binding: ExperimentalFeaturesBinding

  private fun updateResearchGroup(allowDataSharing: Boolean) {
    // The preference is stored first, so it changes even when no user is signed in and nothing is
    // written remotely.
    AppPrefs.researchGroup = allowDataSharing
    val uid = AppUtils.getCurrentUserId() ?: return
    val fieldsForProd = mapOf(
      "joinedResearchGroupAt" to FieldValue.serverTimestamp(),
      "allowedDataSharingAt" to FieldValue.serverTimestamp()

    )

    val customDate = Timestamp.now()
    val fieldsForDebug = mapOf(
      "joinedResearchGroupAt" to customDate,
      "allowedDataSharingAt" to customDate
    )

    // Allowing sharing writes the device clock time from Timestamp.now() to both fields. Leaving
    // sets both to null.
    val fields = if (allowDataSharing) {
      fieldsForDebug
    } else {
      mapOf(
        "joinedResearchGroupAt" to null,
        "allowedDataSharingAt" to null
      )
    }
    // The merge leaves other user fields alone, and the null values are stored as explicit nulls.
    // A failure is only reported, while AppPrefs and the switch keep the new value.
    UserData.documentRef(uid).set(fields, SetOptions.merge())
        .addOnFailureListener { CrashReporter.recordNonFatal(Throwable("Could not join or leave research group")) }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ExperimentalFeaturesBinding.inflate(layoutInflater)
    setContentView(binding.root)

    binding.toolbarIntegrations.title = getString(R.string.settings_experimental_features)
    binding.toolbarIntegrations.navigationIcon =
      ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
    binding.toolbarIntegrations.setNavigationOnClickListener { finish() }

    // The link is passed as a format argument into the string resource.
    val newFeatureForm = Uri.parse("https://forms.example/after-training-feedback")
    binding.afterTrainingBody.text =
      getString(R.string.experimental_features_new_after_training_body, newFeatureForm)

    // The saved state is set before the listener is attached, so restoring it sends no write and
    // no analytics event.
    binding.researchGroupSwitch.isChecked = AppPrefs.researchGroup
    binding.researchGroupSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
      updateResearchGroup(isChecked)
      SegmentAnalyticsSetting.ExperimentalFeatures.ResearchGroup(isChecked).trackSettingEdited()
    }

    binding.afterTrainingSwitch.isChecked = AppPrefs.experimentalAfterTraining
    binding.afterTrainingSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
      AppPrefs.experimentalAfterTraining = isChecked
      SegmentAnalyticsSetting.ExperimentalFeatures.AfterTraining(isChecked).trackSettingEdited()
    }

    // Trails beta is only shown to users who joined it
    binding.containerTrailsBeta.visibility = if(AppPrefs.joinedTrailsBetaAt != null) View.VISIBLE else View.GONE
    // The switch state is restored even while its container is hidden.
    binding.trailsBetaSwitch.isChecked = AppPrefs.experimentalTrails
    binding.trailsBetaSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
      AppPrefs.experimentalTrails = isChecked
      SegmentAnalyticsSetting.ExperimentalFeatures.Trails(isChecked).trackSettingEdited()
    }
    val trailsForm = Uri.parse("https://forms.example/trails-feedback")
    binding.trailsBetaBody.text =
      getString(R.string.experimental_features_trails, trailsForm)
  }
}
