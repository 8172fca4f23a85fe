/*
 * Shows a radar chart comparing per-training averages from the last 30 days of calendar items for
 * the active horse against reference values for a chosen discipline. onCreate styles the chart and
 * axes and starts a coroutine that fetches the trainings and then calls updateData. updateData
 * clears and refills the shared radarItems and averageItems lists, either through
 * aggregateTrainings (which also parses the bundled compareData.json) or with placeholder entries,
 * and passes both lists to populateRadarChart. The x-axis formatter reads radarItems when drawing,
 * so spoke labels always follow the latest fill. Picking a discipline in TrainingComparatorChooser
 * stores it in selectedDiscipline and reruns updateData.
 */
package horse.schvung.equilab.trainingComparator

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.lannetro.TrainingSync2
import app.ui.binding.TrainingComparatorBinding
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.RadarData
import com.github.mikephil.charting.data.RadarDataSet
import com.github.mikephil.charting.data.RadarEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet
import horse.schvung.equilab.R
import horse.schvung.equilab.models.CalendarItem
import horse.schvung.equilab.models.enums.Discipline
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.ActiveHorseHandler
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.util.Date

class TrainingComparator : AppCompatActivity() {

    private lateinit var binding: TrainingComparatorBinding

    /**
     * One entry per TrainingMetric for the rider's values, in TrainingMetric order; getLabel takes
     * spoke titles from this list, and averageItems holds the matching reference entries at the
     * same indices.
     */
    private var radarItems = arrayListOf<CustomRadarData>()
    private var averageItems = arrayListOf<CustomRadarData>()

    private var trainings = listOf<CalendarItem>()
    private var initialDiscipline = "ALL_AROUND"
    /**
     * Compared against Discipline names; "ALL_AROUND" selects the fixed reference branch in
     * aggregateTrainings.
     */
    private var selectedDiscipline = "ALL_AROUND"
    /**
     * Registered as a property initializer so registration happens during construction, before the
     * activity starts, as the Activity Result API requires.
     */
    private val chooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onChooserResult(result)
        }

    private fun onChooserResult(result: ActivityResult) {
        val data = result.data

        // When the chooser returns no intent or no "Discipline" extra, the method exits before
        // logging, and the chart keeps its previous data.
        selectedDiscipline = data?.getStringExtra("Discipline") ?: return

        AnalyticsEvent.trainingComparatorCompareWithDiscipline.log()

        updateData()
    }

    fun onBackClick(view: View) = finish()

    fun onCompareButtonClick(view: View) = launchChooser()

    fun onChangeDisciplineClick(view: View) = launchChooser()

    /**
     * Appends the rider's value and the discipline's reference value for each metric; valueMap is
     * keyed by the JSON position stored in aggregateTrainings, so discipline.id must equal that
     * position for a match.
     */
    private fun addDisciplineValues(
        discipline: Discipline,
        myValues: Map<String, Double>,
        radarItems: ArrayList<CustomRadarData>,
        averageItems: ArrayList<CustomRadarData>,
        valueMap: Map<Int, Map<String, Double>>
    ) {
        for (metric in TrainingMetric.values()) {
            radarItems.add(metric.calculateValues(myValues[metric.name] ?: 0.0))
            // If valueMap has no entry for discipline.id, this return leaves the whole method
            // after only the first metric's rider value has been added.
            val disciplineValues = valueMap[discipline.id] ?: return
            averageItems.add(
                metric.calculateValues(
                    disciplineValues[metric.name] ?: 0.0
                )
            )
        }
    }

    /**
     * The x-axis passes the spoke index as a float; with six items, index 6 or above yields
     * "Error".
     */
    private fun getLabel(value: Int): String {
        return if (value < radarItems.size) radarItems[value].title else "Error"
    }

    /**
     * Allocates a buffer of available() bytes, fills it with one read call and decodes it as
     * UTF-8; any IOException returns null.
     */
    private fun loadCompareData(): String? {
        return try {
            // Reads the bundled comparison data as a string
            val `is`: InputStream = App.appContext().resources.assets.open("compareData.json")
            val size = `is`.available()
            val buffer = ByteArray(size)

            `is`.read(buffer)
            `is`.close()

            String(buffer, charset("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * Keys must equal TrainingMetric constant names, because addDisciplineValues looks values up
     * by metric.name and falls back to 0.0 on a miss.
     */
    private fun createValueMap(
        trot: Double,
        canter: Double,
        walk: Double,
        turns: Double,
        distance: Double,
        timeTotal: Double
    ): MutableMap<String, Double> {
        val myDict = HashMap<String, Double>()
        myDict["CANTER"] = canter
        myDict["TROT"] = trot
        myDict["WALK"] = walk
        myDict["TURNS"] = turns
        myDict["DISTANCE"] = distance
        myDict["TRAININGTIME"] = timeTotal
        return myDict
    }

    /**
     * Sends the current selection as "PreValue"; the chooser's reply arrives in onChooserResult
     * through chooserLauncher.
     */
    private fun launchChooser() {
        AnalyticsEvent.trainingComparatorCompareClick.log()

        val launchIntent = Intent(this, TrainingComparatorChooser::class.java)
        launchIntent.putExtra("PreValue", selectedDiscipline)

        chooserLauncher.launch(launchIntent)
    }

    /**
     * Entries are paired by index, so averageItems must be at least as long as radarItems.
     */
    private fun populateRadarChart(
        radarItems: ArrayList<CustomRadarData>,
        averageItems: ArrayList<CustomRadarData>
    ) {
        val entries1 = ArrayList<RadarEntry>()
        val entries2 = ArrayList<RadarEntry>()

        for (i in radarItems.indices) {
            entries1.add(RadarEntry(radarItems[i].percentValue))
            entries2.add(RadarEntry(averageItems[i].percentValue))
            Log.i("TrainingComparator", "Customlabels1: ${radarItems[i].percentValue}")
            Log.i("TrainingComparator", "Customlabels2: ${averageItems[i].percentValue}")
        }

        // These labels are not shown, since styleChart disables the legend.
        val mySets = RadarDataSet(entries1, "My Performance")
        val allSets = RadarDataSet(entries2, "All Performance")

        mySets.setDrawFilled(true)
        mySets.setDrawValues(false)
        mySets.valueFormatter = PercentFormatter()
        mySets.color = Color.WHITE
        mySets.fillColor = Color.WHITE
        mySets.fillAlpha = 255

        allSets.setDrawFilled(true)
        allSets.setDrawValues(false)
        allSets.lineWidth = 0.5f
        allSets.valueFormatter = PercentFormatter()
        allSets.color = ContextCompat.getColor(this, R.color.colorPrimary)
        allSets.fillColor = ContextCompat.getColor(this, R.color.colorPrimary)
        allSets.fillAlpha = 200
        val sets = ArrayList<IRadarDataSet>()

        if (selectedDiscipline == "ALL_AROUND") {
            sets.add(mySets)
            sets.add(allSets)
        } else {
            sets.add(mySets)
            sets.add(allSets)
        }

        // Replacing data and calling notifyDataSetChanged makes the chart recompute its bounds;
        // invalidate then triggers the redraw.
        val data = RadarData(sets)
        binding.radarChart.data = data

        binding.radarChart.notifyDataSetChanged()
        binding.radarChart.invalidate()
    }

    /**
     * Touch is disabled and the description text is set empty, so the chart is display only.
     */
    private fun styleChart() {
        binding.radarChart.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorBlueGray
            )
        )
        binding.radarChart.setTouchEnabled(false)
        binding.radarChart.webLineWidthInner = .5f
        val desc = Description()
        desc.text = ""
        binding.radarChart.description = desc

        binding.radarChart.webColor = Color.WHITE
        binding.radarChart.webColorInner = Color.WHITE
        binding.radarChart.webLineWidth = 1.5f
        binding.radarChart.webAlpha = 255

        binding.radarChart.legend.isEnabled = false
    }

    private fun setupStatusBar() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorBlueGray)
    }

    private fun setupXAxis() {
        val xAxis: XAxis = binding.radarChart.xAxis
        // Granularity 1 keeps labels on whole spoke indices, matching the integer lookup in
        // getLabel.
        xAxis.granularity = 1f
        xAxis.textColor = Color.WHITE
        xAxis.textSize = 14f

        xAxis.typeface = Typeface.DEFAULT_BOLD

        xAxis.valueFormatter = object : ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase): String {
                return getLabel(value.toInt())
            }
        }

        // The radial axis is fixed at 0 to 100, so percentValue is read on a percent scale; six
        // evenly spaced web rings are forced and their labels hidden.
        val yAxis = binding.radarChart.yAxis
        yAxis.axisMinimum = 0f
        yAxis.axisMaximum = 100f
        yAxis.setLabelCount(6, true)
        yAxis.setDrawLabels(false)
        yAxis.valueFormatter = PercentFormatter()
    }

    /**
     * Both lists are reused between calls; clearing them first stops a rerun after the chooser
     * from appending a second set of spokes.
     */
    private fun updateData() {
        radarItems.clear()
        averageItems.clear()

        updateVisibility()

        // At least three trainings are needed for a comparison
        if (trainings.size >= 3) {
            aggregateTrainings(trainings, radarItems, averageItems)
            populateRadarChart(radarItems, averageItems)
        } else {
            // With fewer than three trainings, both series get emptyData(0) entries, so the chart
            // still draws one spoke per metric.
            for (metric in TrainingMetric.values()) {
                radarItems.add(metric.emptyData(0))
                averageItems.add(metric.emptyData(0))
            }
            populateRadarChart(radarItems, averageItems)
        }
    }

    /**
     * Under three trainings, the notice card is shown and the chips and "vs" text are hidden;
     * otherwise chipButton2 shows the translated name of the Discipline whose name equals
     * selectedDiscipline.
     */
    private fun updateVisibility() {
        if (trainings.size < 3) {
            AnalyticsEvent.trainingComparatorCompareToFewTrainings.log()

            binding.trainingComparatorCardView.visibility = View.VISIBLE
            binding.chipButton1.visibility = View.GONE
            binding.chipButton2.visibility = View.GONE
            binding.chipButton.visibility = View.GONE

            binding.vsTextView.visibility = View.GONE
        } else {
            binding.trainingComparatorCardView.visibility = View.GONE
            binding.chipButton1.visibility = View.GONE
            binding.chipButton2.visibility = View.VISIBLE
            binding.chipButton.visibility = View.VISIBLE

            binding.vsTextView.visibility = View.VISIBLE

            Discipline.values()
                .forEach { if (it.name == selectedDiscipline) binding.chipButton2.text = it.translated }
        }
    }

    /**
     * Sums each metric over all trainings, counting missing training data as 0.0; TURNS adds left
     * and right turn durations.
     */
    private fun aggregateTrainings(
        trainings: List<CalendarItem>,
        radarItems: ArrayList<CustomRadarData>,
        averageItems: ArrayList<CustomRadarData>
    ) {
        val myValues = mutableMapOf<String, Double>()

        myValues["TROT"] = trainings.sumOf { it.training?.trot?.time ?: 0.0 }
        myValues["CANTER"] = trainings.sumOf { it.training?.canter?.time ?: 0.0 }
        myValues["WALK"] = trainings.sumOf { it.training?.walk?.time ?: 0.0 }
        myValues["TURNS"] = trainings.sumOf {
            (it.training?.total?.leftTurnsDuration ?: 0.0) + (it.training?.total?.rightTurnsDuration ?: 0.0)
        }
        myValues["DISTANCE"] = trainings.sumOf { it.training?.total?.distance ?: 0.0 }
        myValues["TRAININGTIME"] = trainings.sumOf { it.training?.total?.time ?: 0.0 }

        val valueMap = HashMap<Int, Map<String, Double>>()
        try {
            // A null asset becomes an empty string, which JSONObject rejects with a JSONException,
            // so valueMap stays empty.
            val obj = JSONObject(loadCompareData() ?: "")
            val discArray = obj.getJSONObject("disciplines")

            // Disciplines are read under the keys "0", "1" and so on up to length() minus one; a
            // missing key throws and ends the loop, keeping only the entries stored before it.
            for (i in 0 until discArray.length()) {
                val disc = discArray.getJSONObject("$i")

                val trainingTime = disc.getDouble("duration")
                val walkTime = disc.getDouble("walkDuration")
                val trotTime = disc.getDouble("trotDuration")
                val canterTime = disc.getDouble("canterDuration")
                val distance = disc.getDouble("distance")
                val turns = disc.getDouble("turns")

                valueMap[i] =
                    createValueMap(trotTime, canterTime, walkTime, turns, distance, trainingTime)
                Log.i("TrainingComparator", "CanterDuration$canterTime")
            }
        } catch (jsonException: JSONException) {
            jsonException.printStackTrace()
        }

        val computedValues = HashMap<String, Double>()

        // Converts totals to per-training averages; for example, 1800 s of trot over 3 trainings
        // gives 600. The caller only runs this path with three or more trainings, so the divisor
        // is never zero.
        for (metric in TrainingMetric.values()) {
            computedValues[metric.name] = (myValues[metric.name] ?: 0.0) / trainings.size
        }

        // Only the Discipline whose name equals selectedDiscipline is processed; if none matches,
        // both lists stay empty.
        for (discipline in Discipline.values()) {
            if (selectedDiscipline != discipline.name) continue

            if (selectedDiscipline == "ALL_AROUND") {
                for (metric in TrainingMetric.values()) {
                    radarItems.add(metric.calculateValues(computedValues[metric.name] ?: 0.0))
                    // For ALL_AROUND, the reference series is metric.emptyData(50) for every spoke
                    // instead of data from valueMap.
                    averageItems.add(metric.emptyData(50))
                }
            } else {
                addDisciplineValues(discipline, computedValues, radarItems, averageItems, valueMap)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = TrainingComparatorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        AnalyticsEvent.trainingComparatorHasSeen.log()
        setupStatusBar()

        val toolbar: Toolbar = binding.compareToolbar
        toolbar.title = getString(R.string.ride_comparator_feature_name)
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener { onBackClick(it) }

        val activeHorse = ActiveHorseHandler.getActiveHorse()
        // The coroutine is tied to the activity lifecycle; updateData and the animation run only
        // after the fetch returns.
        lifecycleScope.launch {
            // Trainings of the last 30 days
            trainings = TrainingSync2().fetchCalendarItems(
                activeHorse,
                DateTime().minusDays(30).toDate(),
                Date(),
                onlyTrainings = true
            ) ?: listOf()

            updateData()
            binding.radarChart.animateXY(200, 600, Easing.EaseInOutBack, Easing.EaseInOutBack)
        }

        styleChart()
        setupXAxis()

        if (activeHorse == null) {
            binding.titleDescription.setText(R.string.rider_comparator_your_riding)
        } else {
            binding.titleDescription.text =
                getString(R.string.ride_comparator_description_title_for_horse, activeHorse.name)
        }

        binding.chipButton1.setOnClickListener { onCompareButtonClick(it) }
        binding.chipButton2.setOnClickListener { onChangeDisciplineClick(it) }
    }

    /**
     * The chart animation replays every time the screen returns to the foreground, and the screen
     * is recorded for tracking.
     */
    override fun onResume() {
        super.onResume()
        binding.radarChart.animateXY(200, 600, Easing.EaseInOutBack, Easing.EaseInOutBack)
        ScreenTrackingType.CompareScreen.setCurrentScreen(this)
    }

    /**
     * title labels the spoke in getLabel, and percentValue becomes the RadarEntry value in
     * populateRadarChart.
     */
    data class CustomRadarData(
        val title: String,
        val labelValue: String?,
        val percentValue: Float
    )
}
