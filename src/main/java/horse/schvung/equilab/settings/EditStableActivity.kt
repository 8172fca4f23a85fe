/*
 * Loads a cached Stable by its "stableID" extra and lets the user edit its name, notes and public
 * or hidden access, and start a location change. Edits are written both to DataCache and, as a
 * merge, to the stable's Firestore document. The form is refilled from the in-memory stable on
 * every resume and whenever an activity started through activityLauncher returns. Pressing finish
 * swaps the button for a progress bar until saveStable either closes the screen or restores the
 * button. A missing id or a stable absent from the cache is reported to CrashReporter and closes
 * the activity.
 */
package horse.schvung.equilab.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.firestore.SetOptions
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.settings.stable.StableChangeLocActivity
import horse.schvung.equilab.settings.stable.StableChooseActivity
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.ui.binding.EditStableBinding

/** Activity in which the user can edit their stable's name, notes, privacy and location. */
class EditStableActivity : AppCompatActivity() {
  /**
   * Set in onCreate from the DataCache entry, then changed in place by saveStable before the
   * remote write.
   */
  private lateinit var stable: Stable
  private lateinit var binding: EditStableBinding

  /**
   * Used for both the choose and change-location launches; the result code and data are ignored,
   * and the form is simply refilled from stable.
   */
  private val activityLauncher =
      registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
          populateFields()
      }

  /**
   * Example: city "Oslo" and address "Main St 1" give "Oslo Main St 1"; if only one is present,
   * that one is returned; if neither is, an empty string is returned.
   */
  private fun formatAddress(address: String?, city: String?): String? {
    return when {
      address != null && city != null -> "$city $address"
      address != null -> address
      city != null -> city
      else -> ""
    }
  }

  /** Save the edits to the stable. */
  private fun saveStable() {
    // Without an id there is no document to write, so the screen closes without saving after
    // resetting the button and progress bar.
    val id = stable.id
    if (id == null) {
      binding.finishButton.visibility = View.VISIBLE
      binding.progressBarTop.visibility = View.GONE
      finish()
      return
    }

    val fields = mutableMapOf<String, Any>()
    // An empty name box leaves "name" out of the merge, so the stored name is kept; a null from
    // trimAndCapitalize also skips it.
    if (binding.stableName.text.toString().isNotEmpty()) {
      AppUtils.trimAndCapitalize(binding.stableName.text.toString())?.let { name ->
        fields["name"] = name
        stable.name = AppUtils.trimAndCapitalize(binding.stableName.text.toString())
      }
    }
    // The note is always sent, so an empty box clears the stored note.
    fields["note"] = binding.stableNotes.text.toString()

    // Position 1 is the hidden entry of the adapter built in onCreate; every other position counts
    // as public.
    val newPrivacy =
        if (binding.stableAccess.selectedItemPosition == 1) "private"
        else "public"

    fields["privacy"] = newPrivacy
    stable.note = binding.stableNotes.text.toString()
    stable.privacy = newPrivacy
    // The cache is updated before the remote write and is not changed again if that write fails.
    DataCache.getInstance().saveStable(stable)

    // With merge, only the keys in fields are overwritten, and the document's other fields stay as
    // they are.
    val task = Stable.documentRef(id).set(fields, SetOptions.merge())
    task
        .addOnSuccessListener {
          binding.finishButton.visibility = View.VISIBLE
          binding.progressBarTop.visibility = View.GONE
          finish()
        }
        .addOnFailureListener { error ->
          Toast.makeText(this, R.string.general_no_internet_connection, Toast.LENGTH_LONG).show()
          CrashReporter.recordNonFatal(error)
          // On failure the screen stays open with the user's input, so finish can be pressed
          // again.
          binding.finishButton.visibility = View.VISIBLE
          binding.progressBarTop.visibility = View.GONE
        }
  }

  private fun populateFields() {
    binding.stableName.setText(stable.name)
    // Positional destructuring depends on Stable's component order: the 5th and 6th components are
    // address and city, the 10th privacy, and the 12th and 13th geohash and geopoint.
    val (_, _, _, _, address, city, _, _, _, privacy, _, geohash, geopoint) = stable
    // "private" maps to spinner index 1; any other value, including null, maps to 0.
    val stableAccessSelection = if (privacy == "private") 1 else 0

    // Without location data no address can be shown, so the user is asked to add one.
    if (geohash != null && geopoint != null) {
      binding.stableLocationDescription.text = formatAddress(address, city)
      binding.stableAccess.setSelection(stableAccessSelection)
    } else {
      binding.stableLocationDescription.setText(R.string.edit_stable_no_location_add_to_share_horse)
      binding.stableAccess.setSelection(2)
    }
    binding.stableAccess.setSelection(stableAccessSelection)

    binding.stableNotes.setText(stable.note)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    binding = EditStableBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // The same "stableID" key is passed on to StableChangeLocActivity.
    val stableId = intent.getStringExtra("stableID")
    if (stableId != null) {
      val stable = DataCache.getInstance().loadStables()?.get(stableId)
      if (stable == null) {
        CrashReporter.recordNonFatal(
            Throwable("Stable did not exist in cache"), mapOf("stableID" to stableId))
        finish()
      } else {
        this.stable = stable
      }
    } else {
      CrashReporter.recordNonFatal(Throwable("no stable id existed"))
      finish()
    }

    // With "StartChoose" set, StableChooseActivity opens at once, and the form is refilled when it
    // returns.
    if (intent.getBooleanExtra("StartChoose", false)) {
        val choose = Intent(this, StableChooseActivity::class.java)
        activityLauncher.launch(choose)
    }

    binding.backButton.setOnClickListener { finish() }
    binding.finishButton.setOnClickListener {
      // Hiding the button blocks another save until saveStable shows it again or closes the
      // screen.
      binding.finishButton.visibility = View.GONE
      binding.progressBarTop.visibility = View.VISIBLE
      saveStable()
    }
    binding.changeStableLocation.setOnClickListener {
      val intent = Intent(this, StableChangeLocActivity::class.java)
      intent.putExtra("stableID", stable.id)
        activityLauncher.launch(intent)
    }

    // Access spinner
    val stableAccess =
        ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            arrayOf(getString(R.string.edit_stable_public), getString(R.string.edit_stable_hidden)))
    stableAccess.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    // The adapter order sets the indices: 0 is public and 1 is hidden, which populateFields and
    // saveStable rely on.
    binding.stableAccess.adapter = stableAccess
  }

  override fun onResume() {
    super.onResume()
    // Runs on every resume, so any unsaved text in the boxes is replaced by the values held in
    // stable.
    populateFields()
  }
}
