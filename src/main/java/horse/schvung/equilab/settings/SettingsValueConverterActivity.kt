/*
 * Shows four spinners for picking distance, speed, weight and temperature units and writes each
 * pick as boolean flags keyed by unit id in the "SettingsActivity" shared preferences. onCreate
 * fills the spinners from the unit enums, and onResume selects the currently chosen unit in each
 * one before attaching the selection listeners. Selecting distance, speed or temperature also
 * pushes the speed and distance units to a connected watch. onDestroy sends all units, together
 * with locale, language and time format, to the React Native side as one "onUnitUpdated" event.
 */
package horse.schvung.equilab.settings

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import app.lannetro.AppUtils
import app.ui.binding.ValueConverterSettingsBinding
import butterknife.ButterKnife
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.SpeedUnit
import horse.schvung.equilab.models.enums.TemperatureUnit
import horse.schvung.equilab.models.enums.WeightUnit
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsSetting
import horse.schvung.equilab.ReactCommunicator

class SettingsValueConverterActivity: AppCompatActivity() {
    lateinit var binding: ValueConverterSettingsBinding
    /**
     * Created in onCreate and used only in onDestroy; it is nullable, so onDestroy skips the event
     * if the module was never built.
     */
    var reactModule: ReactCommunicator.ReactCommunicatorModule? = null

    /**
     * Each row shows objects[position] as the short text and objectsLong[position] as the long
     * text, so both lists must have the same order and at least the same length.
     */
    inner class SpinnerAdapter(context: Context, resource: Int, val objects: List<String>, val objectsLong: List<String>): ArrayAdapter<String>(context, resource, objects) {
        /**
         * Inflates a new row on every call and ignores convertView, so the closed spinner and its
         * dropdown use the same two-line layout.
         */
        fun buildItemView(position: Int, parent: ViewGroup): View {
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.spinner_value_converter, parent, false)
            val shortDesc = view.findViewById<TextView>(R.id.shortDesc)
            val longDesc = view.findViewById<TextView>(R.id.longDesc)

            shortDesc.text = objects[position]
            longDesc.text = objectsLong[position]

            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return buildItemView(position, parent)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return buildItemView(position, parent)
        }
    }

    /**
     * Asks asynchronously for the connected Wear nodes; the unit ids are read only when that
     * lookup succeeds, so the listeners write the new preference before calling this method.
     */
    private fun sendUnitsToWear() {
        val nodeClient = Wearable.getNodeClient(this)
        val nodeTask = nodeClient.connectedNodes
        nodeTask.addOnSuccessListener {connected ->
            // Prefer a nearby node, otherwise take the first connected one
            val node: Node? = connected?.firstOrNull {it.isNearby }?: connected?.firstOrNull()
            // With no node found, nothing is sent.
            node?.let {n ->
                    val messageClient = Wearable.getMessageClient(this)
                    val chosenDistanceUnitString = DistanceLongUnit.chosen().reactId()
                    val chosenSpeedUnitString = SpeedUnit.chosen().reactId()

                    // Speed and distance go as two separate UTF-8 messages on different paths;
                    // weight and temperature are not sent to the watch.
                    messageClient.sendMessage(n.id, "/EquilabWear/speed", chosenSpeedUnitString.toByteArray(Charsets.UTF_8))
                    messageClient.sendMessage(n.id, "/EquilabWear/distance", chosenDistanceUnitString.toByteArray(Charsets.UTF_8))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ValueConverterSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ButterKnife.bind(this)
        // Wraps a new ReactApplicationContext around this activity; it is used only to send the
        // event in onDestroy.
        reactModule = ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(this))

        val myToolbar = binding.valueUnitToolbar
        myToolbar.navigationIcon = getDrawable(R.drawable.ic_arrow_back)
        myToolbar.setNavigationOnClickListener {
            finish()
        }
        myToolbar.title = getString(R.string.settings_value_units)

        // If user data is null, go back to the main activity
        if (DataCache.getInstance().userData == null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // The label lists keep the enum order, so a spinner position for distance, weight or
        // temperature is the same as the index in values().
        binding.distanceSpinner.adapter =
            SpinnerAdapter(
                this,
                R.layout.spinner_value_converter,
                DistanceLongUnit.values().map { u -> u.abbrLabel() },
                DistanceLongUnit.values().map { u -> u.fullLabel() }
            )
        // Speed drops deprecated units, and onResume and the speed listener apply the same filter.
        // Positions therefore index the filtered list: if the second of three units is deprecated,
        // position 1 is the third unit. All three filters must stay the same.
        binding.speedSpinner.adapter =
            SpinnerAdapter(
                this,
                R.layout.spinner_value_converter,
                SpeedUnit.values().filter { u -> !u.isDeprecated }.map { u -> u.abbrLabel() },
                SpeedUnit.values().filter { u -> !u.isDeprecated }.map { u -> u.fullLabel() }
            )
        binding.weightSpinner.adapter =
            SpinnerAdapter(
                this,
                R.layout.spinner_value_converter,
                WeightUnit.values().map { u -> u.abbrLabel() },
                WeightUnit.values().map { u -> u.fullLabel() }
            )
        binding.temperatureSpinner.adapter =
            SpinnerAdapter(
                this,
                R.layout.spinner_value_converter,
                TemperatureUnit.values().map { u -> u.abbrLabel() },
                TemperatureUnit.values().map { u -> u.fullLabel() }
            )

    }

    override fun onDestroy() {
        // Built on destroy, so the React side gets the units as they stand when the user leaves
        // the screen.
        val unitParams = Arguments.createMap()
        // Takes the first system locale from Resources.getSystem(), not from this activity's
        // configuration.
        unitParams.putString("locale", ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0].toString())
        unitParams.putString("language",AppUtils.getLanguageCode().lowercase())
        unitParams.putString("distanceUnit", DistanceLongUnit.chosen().reactId())
        unitParams.putString("weightUnit", WeightUnit.chosen().reactId())
        unitParams.putString("speedUnit", SpeedUnit.chosen().reactId())
        unitParams.putString("timeFormat",getTimeFormat())
        unitParams.putString("temperatureUnit", TemperatureUnit.chosen().reactId())
        // Uses the current context of the app-wide React host, not the context wrapped in
        // reactModule.
        reactModule?.sendEvent(App.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext, "onUnitUpdated", unitParams)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // A single editor is shared by all four listeners created below.
        val settings = getSharedPreferences("SettingsActivity", MODE_PRIVATE)
        val editor = settings.edit()

        binding.distanceSpinner.setSelection(DistanceLongUnit.values().indexOfFirst {u -> u.id == DistanceLongUnit.chosen().id})
        // The index is looked up in the filtered, non-deprecated list so that it matches the speed
        // adapter's positions.
        binding.speedSpinner.setSelection(SpeedUnit.values().filter { u -> !u.isDeprecated }.indexOfFirst {u -> u.id == SpeedUnit.chosen().id})
        binding.weightSpinner.setSelection(WeightUnit.values().indexOfFirst {u -> u.id == WeightUnit.chosen().id})
        binding.temperatureSpinner.setSelection(
            TemperatureUnit.values()
                .indexOfFirst { u -> u.id == TemperatureUnit.chosen().id })

        // Sets the current position again without animation just before this spinner's listener is
        // attached.
        binding.distanceSpinner.setSelection(binding.distanceSpinner.selectedItemPosition, false)

        binding.distanceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Clears the flag of every distance unit, so after the write below only the
                // selected unit's key is true.
                for (unit in DistanceLongUnit.values()) {
                    editor.putBoolean(unit.id, false)
                    editor.apply()
                }
                // Works on the unfiltered values() because the distance adapter lists all of them.
                val selectedUnit = DistanceLongUnit.values()[position]
                editor.putBoolean(selectedUnit.id, true)
                editor.commit()

                sendUnitsToWear()

                // Send to Segment
                SegmentAnalyticsSetting.Units.Distance(selectedUnit).trackSettingEdited()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

        binding.speedSpinner.setSelection(binding.speedSpinner.selectedItemPosition, false)

        // Unlike the distance listener, this one commits after every write and tracks the change
        // before it sends the units to the watch.
        binding.speedSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                "Item selected$position"
                for (unit in SpeedUnit.values()) {
                    editor.putBoolean(unit.id, false)
                        .commit()
                }
                // Must use the same filter as the adapter, or the position would point to the
                // wrong unit.
                val selectedUnit = SpeedUnit.values().filter { u -> !u.isDeprecated }[position]
                editor.putBoolean(selectedUnit.id, true)
                    .commit()

                // Send to Segment
                SegmentAnalyticsSetting.Units.Speed(selectedUnit).trackSettingEdited()

                sendUnitsToWear()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

        binding.weightSpinner.setSelection(binding.weightSpinner.selectedItemPosition, false)

        // This listener does not call sendUnitsToWear, because weight is not one of the units sent
        // to the watch.
        binding.weightSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                "Item selected$position"
                for (unit in WeightUnit.values()) {
                    editor.putBoolean(unit.id, false)
                        .commit()
                }
                // Indexes the unfiltered values(), which matches the weight adapter.
                val selectedUnit = WeightUnit.values()[position]
                editor.putBoolean(selectedUnit.id, true)
                    .commit()

                // Send to Segment
                SegmentAnalyticsSetting.Units.Weight(selectedUnit).trackSettingEdited()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

        binding.temperatureSpinner.setSelection(binding.temperatureSpinner.selectedItemPosition, false)

        binding.temperatureSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                "Item selected$position"
                // Clears every temperature flag before setting the selected unit's flag.
                for (unit in TemperatureUnit.values()) {
                    editor.putBoolean(unit.id, false)
                        .commit()
                }
                val selectedUnit = TemperatureUnit.values()[position]
                editor.putBoolean(selectedUnit.id, true)
                    .commit()

                // Send to Segment
                SegmentAnalyticsSetting.Units.Temperature(selectedUnit).trackSettingEdited()

                sendUnitsToWear()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }
    }

    /**
     * Returns "24" or "12" from the system 24-hour setting. It reads that setting through the
     * React context when one exists and otherwise through this activity.
     */
    fun getTimeFormat(): String {
        return if(DateFormat.is24HourFormat(App.getInstance().reactNativeHost.reactInstanceManager?.currentReactContext ?: this)){
            "24"
        } else {
            "12"
        }
    }
}
