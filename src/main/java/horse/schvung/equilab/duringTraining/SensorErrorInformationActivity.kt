/*
 * Shows a help screen of troubleshooting cards for training data that was not recorded as it
 * should have been. The view binding is set as content first. Then one card per entry of the fixed
 * title and text list is inflated and added to the screen's layout, in list order. The first
 * card's text is tinted with the primary colour, and the action bar gets a title and an up button.
 */
package horse.schvung.equilab.duringTraining

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.ui.binding.InformationTextCardBinding
import app.ui.binding.SensorErrorInformationBinding
import horse.schvung.equilab.R

class SensorErrorInformationActivity : AppCompatActivity() {
    private lateinit var binding : SensorErrorInformationBinding
    /**
     * List order is display order, and the first entry is the one tinted in onCreate.
     */
    private val infoRows = listOf(
        ROW("Lets fix this", "So, it seems like your data wasn’t recorded like it was supposed to! This is most often fixable and by you as a user by changing some of the settings on your phone. Below is a couple of common issues described"),
        ROW("Permissions", "The most common issue will be that you have not agreed on the permissions that hoofline needs, like position and write to file. Check under settings of the phone were you can see the apps and what permission you allow."),
        ROW("GPS Settings", "For maximum performance from Hoofline you need to set the accuracy of your GPS to high precision."),
        ROW("Battery Management", "In your phones setting - battery you will be able to turn of the battery saving mode, or configure it so Hoofline will not be included. You could also choose so the battery won’t optimize for Hoofline which in some cases solves the issue. If you have installed an third party battery management app from playstore or have gotten one pre installed from your manufacturer you need to the same thing with these as well."),
        ROW("Stopping Sensors", "Some android models turn of the accelerometer when locked, often this is solved automatically by Hoofline but in some rare cases this becomes an issue that is hard to solve. To avoid this try to have full battery on your device when you start the training since this often has a positive effect on avoiding this. You could as well set your phone to screen always on in settings but this is not recommended as it drains a loads of battery. If this is a continuous issue please contact us so we can test it on a similar model and solve it."),
        ROW("Broken sensors", "So sometimes the sensors on the phone are broken or just doesn’t work as they are supposed. This is very unusual but sometimes happens on old phones! In this case it’s not much we can do to fix it! You can still use the app but the tf_input may be incorrect in some cases."))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding must be set before the loop, because every card is added to its
        // sensorErrorsLayout.
        binding = SensorErrorInformationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // With no support action bar, the title and up button are skipped.
        supportActionBar?.apply {
            title = getString(R.string.settings_sensor_error_information_title)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // Each card gets its own binding, inflated without a parent, and is attached only by
        // addView.
        infoRows.forEachIndexed { index, info ->
            val row = InformationTextCardBinding.inflate(layoutInflater)

            row.title.setText(info.title)
            row.text.setText(info.text)

            // Only index 0 is tinted; all other cards keep the layout's text colour.
            if (index == 0)
                row.text.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))

            binding.sensorErrorsLayout.addView(row.root)
        }
    }

    /**
     * Holds one card's heading and body text.
     */
    data class ROW(val title: String, val text: String)
}
