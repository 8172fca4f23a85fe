/*
 * Shows a horse's daily energy and nutrient needs and lets the user edit the inputs behind them.
 * onCreate loads the active horse and the cached user, and closes the screen if either is missing.
 * onResume and every confirmed dialog rebuild a HorseEnergyModel from the horse and rider values,
 * using defaults for unset ones, and write the results into the binding. Edits change activeHorse
 * and user in memory only, until saveChanges merges them into their Firestore documents and
 * finishes. isOwner gates the birth date, type and equipment weight edits, but not the horse or
 * rider weight.
 */
package horse.schvung.equilab.energy

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.lannetro.format
import app.horse.HorseEnergyModel
import app.ui.binding.EnergyBinding
import numbers.NumberUtils
import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.UserData
import horse.schvung.equilab.models.enums.HorseCategory
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.models.enums.WeightUnit
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.DataCache
import org.joda.time.DateTime
import time.Clock
import java.util.Calendar
import java.util.Date

class EnergyActivity : AppCompatActivity() {

    private lateinit var user: UserData
    private lateinit var activeHorse: Horse
    /**
     * Set once in onCreate by comparing the horse's ownerId with the user's id.
     */
    private var isOwner = false
    private lateinit var binding: EnergyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = EnergyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Returning here skips setupClickListeners, so no listener can reach an uninitialized
        // lateinit field.
        activeHorse = ActiveHorseHandler.getActiveHorse() ?: run {
            finish()
            return
        }
        user = DataCache.getInstance().userData ?: run {
            finish()
            return
        }
        isOwner = activeHorse.ownerId == user.id

        setupClickListeners()
    }


    /**
     * Recomputes every time the screen comes back to the front, not only after dialog edits.
     */
    override fun onResume() {
        super.onResume()
        updateDisplayedValues()
        ScreenTrackingType.EnergyScreen.setCurrentScreen(this)
    }

    /**
     * The picker opens on the date already in calendar, which the caller presets from the horse's
     * birth date.
     */
    private fun showBirthDatePicker(calendar: Calendar) {
        DatePickerDialog(
            this,
            { _, year: Int, monthOfYear: Int, dayOfMonth: Int ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, monthOfYear)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // The new date lives only on the in-memory horse until saveChanges writes it.
                activeHorse.birthDate = Timestamp(Date(calendar.timeInMillis))
                updateDisplayedValues()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    // type: 0 = horse weight, 1 = equipment weight, 2 = rider weight
    private fun showWeightInputDialog(title: String, message: String, type: Int) {

        // The title and message vary by type, but all three weights share this dialog and its
        // parsing.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        val input = layoutInflater.inflate(R.layout.input_edittext, null)
        val edittext = input.findViewById<EditText>(R.id.text)
        builder.setView(input)
        builder.setMessage(message)

        builder.setPositiveButton(getString(R.string.general_ok)) { _, _ ->
            if (edittext.length() > 0) {
                // Only whole numbers parse, so text like "12.5" returns null and closes the dialog
                // with nothing changed; zero and negatives are dropped by the check below.
                val value = edittext.text.toString().toIntOrNull() ?: return@setPositiveButton
                if (value > 0) {
                    when (type) {
                        0 -> {
                            // The entry is read in the user's chosen unit and stored in SI;
                            // updateDisplayedValues converts it back for display.
                            activeHorse.weight = WeightUnit.chosen().convertToSI(value)
                        }
                        1 -> {
                            activeHorse.toolWeight = WeightUnit.chosen().convertToSI(value)
                        }
                        2 -> {
                            val newRiderWeight = WeightUnit.chosen().convertToSI(value)
                            // A converted weight of 0.0 is stored as null, so the display falls
                            // back to the 70 default and saveChanges skips the rider write.
                            user.weight = if (newRiderWeight != 0.0)
                                newRiderWeight
                            else null
                        }
                    }
                    updateDisplayedValues()
                }
            }
        }

        builder.setNegativeButton(getString(R.string.general_cancel)) { dialog, _ ->
            dialog.cancel()
        }

        builder.show()
    }

    private fun showInfoDialog(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)

        builder.setPositiveButton(getString(R.string.general_ok)) { _, _ -> }

        builder.show()
    }

    private fun showTypeDialog(title: String, message: String, adapter: ArrayAdapter<String>) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        val input = layoutInflater.inflate(R.layout.input_spinner, null)
        val spinner = input.findViewById<Spinner>(R.id.spinner)
        spinner.adapter = adapter
        // Preselects the stored type, or position 0 when it is unset; positions follow the adapter
        // order built in setupClickListeners (0 mare, 1 gelding, 2 stallion).
        spinner.setSelection(activeHorse.type ?: 0)
        builder.setView(input)
        builder.setMessage(message)

        builder.setPositiveButton(getString(R.string.general_ok)) { _, _ ->
            activeHorse.type = spinner.selectedItemPosition
            updateDisplayedValues()
        }

        builder.setNegativeButton(getString(R.string.general_cancel)) { dialog, _ ->
            dialog.cancel()
        }

        builder.show()
    }

    /**
     * Saves and finishes in place of the default back behaviour.
     */
    override fun onBackPressed() {
        saveChanges()
    }

    private fun saveChanges() {
        // Only a non-null rider weight is written, as a single merged "weight" field; the horse is
        // merged as a whole object. finish runs without waiting for either write.
        user.weight?.let {
            val map = mapOf("weight" to it)
            UserData.documentRef(user.id).set(map, SetOptions.merge())
        }
        Horse.documentRef(activeHorse.id).set(activeHorse, SetOptions.merge())
        finish()
    }

    @SuppressLint("SetTextI18n")
    private fun updateDisplayedValues() {
        // Fallbacks when fields are unset: 50 months of age, horse 600, rider 70, equipment 30,
        // all in the stored SI unit.
        val ageMonths = activeHorse.ageInMonths ?: 50


        val horseWeight = activeHorse.weight ?: 600.0
        val riderWeight = user.weight ?: 70.0
        val equipmentWeight = activeHorse.toolWeight ?: 30.0
        // True for any set category other than Thoroughbred; false when the category is null.
        val highPerformance = activeHorse.category?.let { categoryId ->
            HorseCategory.withId(categoryId) != HorseCategory.Thoroughbred
        } ?: false
        val isStallion = activeHorse.type == 2
        val energyModel = HorseEnergyModel(
            horseWeight,
            riderWeight,
            equipmentWeight,
            highPerformance,
            isStallion,
            ageMonths
        )
        // All display updates, including the weights, type and birth date, happen only when the
        // cache returns a training list; if it returns null, the views keep their previous text.
        DataCache.getInstance().getSortedTrainings()?.let {
            energyModel.updateDailyEnergy(it)

            val results = energyModel.values
            // The shown energy is feed plus dailyFeed, e.g. 60.0 + 12.34 shows as "72.3" at one
            // decimal.
            binding.mjValue.text =
                (results.feed + results.dailyFeed).format(1)
            binding.proteinValue.text = results.prot.toDouble().format(1)
            binding.kalValue.text = results.kal.format(1)
            binding.fosValue.text = results.fos.format(1)
            binding.magValue.text = results.mag.format(1)
            binding.seValue.text = results.SE.format(1)
            binding.tsValue.text = results.TS.format(1)

            // Weights are shown in the user's chosen unit followed by its abbreviation, e.g. the
            // 600 default converted and labelled.
            binding.horseWeightValue.text =
                    NumberUtils.format(WeightUnit.chosen().convert(horseWeight)) +
                    " " +
                    WeightUnit.chosen().abbrLabel()
            binding.riderWeightValue.text = NumberUtils.format(
                WeightUnit.chosen().convert(riderWeight)
            ) +
                    " " +
                    WeightUnit.chosen().abbrLabel()

            binding.toolsWeightValue.text = NumberUtils.format(
                WeightUnit.chosen().convert(equipmentWeight)
            ) +
                    " " +
                    WeightUnit.chosen().abbrLabel()
            // Only 0 and 1 have their own labels; any other value, including an unset type mapped
            // to -1, shows the stallion label.
            when (activeHorse.type ?: -1) {
                0 -> binding.horseTypeValue.text = getString(R.string.edit_horse_mare)
                1 -> binding.horseTypeValue.text = getString(R.string.edit_horse_gelding)
                else -> binding.horseTypeValue.text = getString(R.string.edit_horse_stallion)
            }
            // Shows empty text when the horse has no birth date.
            binding.birthDateValue.text = activeHorse.birthDate?.let {
                Clock.formatDate(DateTime(it.toDate().time))
            } ?: ""
        }
    }

    private fun setupClickListeners() {

        binding.backButtonEnergy.setOnClickListener {
            saveChanges()
        }

        // This button and informationEnergy open the same explanation dialog.
        binding.moreInformation.setOnClickListener {
            showInfoDialog(
                getString(R.string.energy_dialog_title_explanation),
                getString(R.string.energy_dialog_text_explanation)
            )
        }

        binding.informationEnergy.setOnClickListener {
            showInfoDialog(
                getString(R.string.energy_dialog_title_explanation),
                getString(R.string.energy_dialog_text_explanation)
            )
        }

        binding.birthDateValue.setOnClickListener {
            // Non-owners can view the birth date but not change it.
            if (!isOwner) return@setOnClickListener
            // Nothing opens when the birth date is null.
            activeHorse.birthDate?.let {
                val calendar = Calendar.getInstance().apply {
                    timeInMillis = it.toDate().time
                }
                showBirthDatePicker(calendar)
            }
        }

        binding.horseTypeValue.setOnClickListener {
            if(!isOwner) return@setOnClickListener
            // The order of these adds sets the position-to-type mapping that showTypeDialog
            // stores.
            val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item)
            adapter.add(getString(R.string.edit_horse_mare))
            adapter.add(getString(R.string.edit_horse_gelding))
            adapter.add(getString(R.string.edit_horse_stallion))
            showTypeDialog(
                getString(R.string.energy_chose_type_dialog_title),
                getString(R.string.energy_chose_type_dialog_message),
                adapter
            )
        }

        // Type 1 routes the entered value to the horse's equipment weight.
        binding.toolsWeightValue.setOnClickListener {
            if(!isOwner) return@setOnClickListener
            showWeightInputDialog(
                getString(R.string.energy_equipment_weight_dialog_title),
                getString(R.string.energy_equipment_weight_dialog_message),
                1
            )
        }

        // No isOwner check: any viewer can change the rider weight, which saveChanges writes to
        // the user's own document.
        binding.riderWeightValue.setOnClickListener {
            showWeightInputDialog(
                getString(R.string.energy_rider_weight_dialog_title),
                getString(R.string.energy_rider_weight_dialog_message),
                2
            )
        }

        // No isOwner check here either, so any viewer can change the horse weight in memory, and
        // saveChanges merges the horse document on exit.
        binding.horseWeightValue.setOnClickListener {
            showWeightInputDialog(
                getString(R.string.energy_ideal_weight_dialog_title),
                getString(R.string.energy_ideal_weight_dialog_message),
                0
            )
        }
    }
}
