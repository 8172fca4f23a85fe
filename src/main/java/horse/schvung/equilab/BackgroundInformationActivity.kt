/*
 * Shows model-specific instructions for keeping the app running in the background. A caller builds
 * the launch intent with createIntent, which stores the PhoneModel's key as a string extra.
 * onCreate reads that extra back, turns it into a PhoneModel, puts it in the toolbar title and
 * then trims the shared layout for that model. Only HUAWEI and ONEPLUS get content, and any other
 * model closes the screen right away.
 */
package horse.schvung.equilab

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.ui.binding.BackgroundInformationBinding
import app.lannetro.AppUtils

class BackgroundInformationActivity : AppCompatActivity() {
    private lateinit var binding: BackgroundInformationBinding

    companion object {
        /**
         * Extra key shared by createIntent, which writes it, and onCreate, which reads it back.
         */
        val phoneModelExtra = "PHONE_MODEL"

        fun createIntent(
            context: Context,
            phoneModel: PhoneModel
        ): Intent {
            return Intent(context, BackgroundInformationActivity::class.java).apply {
                putExtra(phoneModelExtra, phoneModel.key)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = BackgroundInformationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Both non-null assertions assume the activity was started through createIntent, so an
        // intent without extras or without this string throws.
        val extras = intent.extras!!
        // valueOf matches enum constant names, so this works only while each PhoneModel's key
        // equals its constant's name; any other key throws IllegalArgumentException.
        val phoneModel = PhoneModel.valueOf(extras.getString(phoneModelExtra)!!)
        setSupportActionBar(binding.informationBackgroundToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title =
            getString(R.string.permission_allow_in_background_phone_title, phoneModel.key)
        val readMore = PhoneModel.getDontKillMyAppUrl()
        when (phoneModel) {
            PhoneModel.HUAWEI -> {
                binding.titleBackground.visibility = View.GONE
                // The Huawei text is numbered as step 4, while the OnePlus branch shows the same
                // read-more string without a number.
                binding.dontKillMyAppText.text = "4. " + getString(R.string.permission_background_fix_read_more, readMore)
                // API 28 is Android 9, so devices from Android 9 up get the android_9 text and
                // older ones the android_8 text; both branches hide the button and image the same
                // way.
                if (Build.VERSION.SDK_INT >= 28) {
                    binding.apply {
                        actionButton.visibility = View.GONE
                        image.visibility = View.GONE
                        body.text = getString(R.string.permission_huawei_android_9)
                    }
                } else {
                    binding.apply {
                        actionButton.visibility = View.GONE
                        image.visibility = View.GONE
                        body.text = getString(R.string.permission_huawei_android_8)
                    }
                }
            }
            PhoneModel.ONEPLUS -> {
                binding.contactText.visibility = View.GONE
                binding.image.setImageDrawable(getDrawable(R.drawable.oneplus_background_image))
                // The cast assumes the image's parent uses margin layout params, and the params
                // are assigned back below so the new 16dp start and end margins take effect.
                val layoutParams = binding.image.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.marginStart = AppUtils.dpToPx(16)
                layoutParams.marginEnd = AppUtils.dpToPx(16)
                binding.image.layoutParams = layoutParams
                binding.titleBackground.visibility = View.GONE
                binding.body.text = getString(R.string.permission_allow_equilab_in_background_oneplus)
                binding.actionButton.visibility = View.GONE
                binding.dontKillMyAppText.text = getString(R.string.permission_background_fix_read_more, readMore)
            }
            else -> finish()
        }
    }

    /**
     * The toolbar's up arrow just closes this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
