/*
 * A services screen with one switch that controls the AppPrefs.googleFit flag. When the screen
 * opens, the flag is forced off if GoogleFitHelper reports no permissions. Turning the switch on
 * sets the flag and asks for permissions if they are missing. A cancelled result with request code
 * 123 turns both the switch and the flag back off.
 */
package horse.schvung.equilab.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import app.lannetro.AppPrefs
import app.lannetro.GoogleFitHelper
import app.ui.binding.GoogleFitSettingsBinding
import butterknife.ButterKnife
import horse.schvung.equilab.R

class GoogleFitSettings : AppCompatActivity() {
  private lateinit var preferences: SharedPreferences

  private lateinit var binding: GoogleFitSettingsBinding

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only a cancelled result with this request code is handled; any other result leaves the
    // switch and flag unchanged.
    if (requestCode == 123) {
      if (resultCode == RESULT_CANCELED) {
        binding.googleFitSwitch.isChecked = false
        AppPrefs.googleFit = false
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
      binding = GoogleFitSettingsBinding.inflate(layoutInflater)
      setContentView(binding.root)
    ButterKnife.bind(this)
    setSupportActionBar(binding.toolbar)
    if (supportActionBar != null) {
      supportActionBar!!.setDisplayHomeAsUpEnabled(true)
      supportActionBar!!.setDisplayShowHomeEnabled(true)
    }
    if (supportActionBar != null) {
      supportActionBar!!.setTitle(getString(R.string.general_services))
    }
    preferences = getSharedPreferences("SettingsActivity", MODE_PRIVATE)
    val googleFit = GoogleFitHelper()
    Log.i("GoogleFit", googleFit.hasPermissions().toString() + "")
    // Because of this, the switch never opens in the on position while permissions are missing.
    if (!googleFit.hasPermissions()) {
      AppPrefs.googleFit = false
    }
    binding.googleFitSwitch.isChecked = AppPrefs.googleFit
    binding.googleFitSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
      if (isChecked) {
        // The flag becomes true before any permission is granted and stays true unless a cancelled
        // result arrives.
        AppPrefs.googleFit = true
        if (!googleFit.hasPermissions()) {
          googleFit.requestPermissions(this)
        }
      } else {
        AppPrefs.googleFit = false
      }
    }
  }

  /**
   * The up arrow just closes the screen.
   */
  override fun onSupportNavigateUp(): Boolean {
    finish()
    return true
  }

}
