/*
 * Shows one of several trend views for the active horse's trainings, chosen by the integer
 * "position" argument. onCreateView inflates the layout for that type and builds the matching
 * binding by hand, so only that one binding is non-null afterwards and the later code dereferences
 * only it. Trainings arrive either in onResume, read straight from ActiveTrainingsManager, or
 * through the completion listener that is registered in onCreate and removed in onDestroy.
 * refreshChart shows a loading overlay while data is not ready; otherwise it builds a
 * TrainingCalculator over the App's date range and draws the summary, gait distribution, training
 * types, performance, ground pie, turns or distance view. Types 0 and 5 share one layout, and
 * types 1 and 6 share another.
 */
package horse.schvung.equilab.tabs

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

import com.facebook.react.ReactRootView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieEntry

import app.main.common.AppConfig
import app.main.common.databinding.BarChartBinding
import app.main.common.databinding.GraphBinding
import app.main.common.databinding.PerformanceBinding
import app.main.common.databinding.PieChartBinding
import app.main.common.databinding.TrainingTypeBinding
import app.main.common.trends.TrainingCalculator
import app.main.common.trends.charts.BarChartHelper
import app.main.common.trends.charts.ChartEntriesCreator
import app.main.common.trends.charts.PieChartHelper
import app.main.common.trends.charts.TrainingTypeFilter
import training.Training as TrainingRecord
import elrelio.Gait as GaitType

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.GroundType
import horse.schvung.equilab.models.enums.HorseCategory
import horse.schvung.equilab.network.ActiveHorsesHandler
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.trainings.ActiveTrainingsManager

import java.util.LinkedList

class GraphFragments : Fragment() {
    /**
     * Selects both the layout and the rendering branch: 0 summary, 1 gait distribution, 2 training
     * types, 3 performance, 4 ground types, 5 turns, 6 distance. Any other value inflates the
     * summary layout, but refreshChart has no branch that draws into it.
     */
    private var graphType: Int = 0
    /**
     * Only the binding that matches graphType is assigned in onCreateView, and the others stay
     * null for the whole life of the fragment, so each `!!` below is valid only inside its own
     * type's branch.
     */
    private var performanceBinding: PerformanceBinding? = null
    private var pieChartBinding: PieChartBinding? = null
    private var barChartBinding: BarChartBinding? = null
    private var graphBinding: GraphBinding? = null
    private var trainingTypeBinding: TrainingTypeBinding? = null
    /**
     * A null value means the data is not ready, and refreshChart then shows the loading overlay.
     * The field starts as an empty list and is replaced both in onResume and by the completion
     * callback.
     */
    private var trainings: List<TrainingRecord>? = ArrayList()

    /**
     * Kept as a single field so that the same instance added to the manager's completions in
     * onCreate can be removed again in onDestroy.
     */
    private val completionListener: TrainingsCompletionListener = TrainingsCompletionListener()

    /**
     * Declared as an inner class so that onComplete can write this fragment's trainings field and
     * call its refreshChart.
     */
    private inner class TrainingsCompletionListener :
        ActiveTrainingsManager.Completion {
        override fun onComplete(trainings: List<TrainingRecord>?) {
            "Update Graph View part --1 ${trainings?.size}"
            // The list is stored even when the fragment has no activity, so a later onResume or
            // refresh still has data. onResume reloads it from the manager in any case.
            this@GraphFragments.trainings = trainings
            // The redraw is posted to the UI thread because it touches views. If the activity is
            // gone, nothing is redrawn at this point.
            activity?.runOnUiThread { refreshChart() }
        }
    }

    /**
     * Draws one row per gait comparing left-turn and right-turn time, plus a total row. All rows
     * share one scale: the larger of the all-gait left and right totals, so with left 30 and right
     * 20 every bar is measured against 30.
     */
    fun populateGaitTurns(trainingCalculator: TrainingCalculator) {
        graphBinding!!.turnBarChartView.visibility = View.VISIBLE

        graphBinding!!.distrubutionHeader.text = activity!!.getString(R.string.general_turns)


        // Calling leftTurnTime and rightTurnTime with null gives the all-gait figure. The same
        // figures feed the total row further down, so the longer side of that row fills the full
        // bar width.
        val number = if (trainingCalculator.leftTurnTime(null) > trainingCalculator.rightTurnTime(null)) trainingCalculator.leftTurnTime(
            null
        ) else trainingCalculator.rightTurnTime(null)
        val max = number.toFloat().toDouble()

        // Both containers are emptied first so that repeated refreshes replace the rows instead of
        // stacking new ones under old ones.
        graphBinding!!.turnNormalBarChartView.removeAllViews()
        graphBinding!!.turnTotalBarChartView.removeAllViews()
        // Rows are only built while the fragment is attached, since each row needs the activity
        // for colours and inflation.
        activity?.let {
            val gaitLeft = trainingCalculator.leftTurnTime(GaitType.WALK)
            val gaitRight = trainingCalculator.rightTurnTime(GaitType.WALK)
            addTurnBar(
                resources.getString(R.string.horse_gait_walk),
                gaitLeft,
                gaitRight,
                ContextCompat.getColor(activity!!, R.color.colorWalk),
                max,
                false
            )

            val gaitLeftTrot = trainingCalculator.leftTurnTime(GaitType.TROT)
            val gaitRightTrot = trainingCalculator.rightTurnTime(GaitType.TROT)
            addTurnBar(
                resources.getString(R.string.horse_gait_trot),
                gaitLeftTrot,
                gaitRightTrot,
                ContextCompat.getColor(activity!!, R.color.colorTrot),
                max,
                false
            )

            val gaitLeftCanter = trainingCalculator.leftTurnTime(GaitType.CANTER)
            val gaitRightCanter = trainingCalculator.rightTurnTime(GaitType.CANTER)
            addTurnBar(
                resources.getString(R.string.horse_gait_canter),
                gaitLeftCanter,
                gaitRightCanter,
                ContextCompat.getColor(activity!!, R.color.colorCanter),
                max,
                false
            )

            // The category is compared against both the id and the name of
            // HorseCategory.Icelandic, so either stored form enables the tölt row.
            if (ActiveHorsesHandler.getInstance().activeHorse?.category == HorseCategory.Icelandic.id
                || ActiveHorsesHandler.getInstance().activeHorse?.category == HorseCategory.Icelandic.name) {
                val gaitLeftTolt = trainingCalculator.leftTurnTime(GaitType.TOLT)
                val gaitRightTolt = trainingCalculator.rightTurnTime(GaitType.TOLT)
                addTurnBar(
                    resources.getString(R.string.horse_gait_tolt),
                    gaitLeftTolt,
                    gaitRightTolt,
                    ContextCompat.getColor(activity!!, R.color.colorTolt),
                    max,
                    false
                )
            }

            val gaitLeftTotal = trainingCalculator.leftTurnTime(null)
            val gaitRightTotal = trainingCalculator.rightTurnTime(null)
            // The last argument is true only for this row, which sends it to turnTotalBarChartView
            // instead of the per-gait container.
            addTurnBar(
                resources.getString(R.string.general_total),
                gaitLeftTotal,
                gaitRightTotal,
                ContextCompat.getColor(activity!!, R.color.colorPrimary),
                max,
                true
            )
        }
        // The loading overlay is hidden even when no rows were added because the activity was
        // missing.
        graphBinding!!.loadingNewHorse.visibility = View.GONE
    }

    /**
     * Inflates one turn row, fills in its labels and sizes its left and right bars against total.
     * A value equal to total gets half of (screen width minus 150dp). paddings chooses which
     * container receives the row.
     */
    fun addTurnBar(
        specialTitle: String,
        left: Double,
        right: Double,
        colorBar: Int,
        total: Double,
        paddings: Boolean
    ) {
        var customViewToTurn: LinearLayout? = null

        activity?.let {
            if (activity!!.windowManager != null) {
                val inflater =
                    activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                customViewToTurn = inflater.inflate(
                    R.layout.hotizontalbarchart_mine,
                    null
                ) as LinearLayout

                // The values are treated as minutes. A value that rounds to at least 1 is shown as
                // whole minutes, and anything smaller is shown in seconds. For example, 2.6 shows
                // "3" minutes, while 0.4 rounds to 0 and shows 24 seconds.
                val rightText = if (Math.round(right) > 0)
                    resources.getString(R.string.unit_minutes_short_num, Math.round(right))
                else
                    resources.getString(R.string.general_seconds_short, Math.round(right * 60))
                val leftText = if (Math.round(left) > 0)
                    resources.getString(R.string.unit_minutes_short_num, Math.round(left))
                else
                    resources.getString(R.string.general_seconds_short, Math.round(left * 60))

                customViewToTurn!!.findViewById<TextView>(R.id.rightValueTurn).text = rightText
                customViewToTurn!!.findViewById<TextView>(R.id.leftValueTurn).text = leftText
                customViewToTurn!!.findViewById<TextView>(R.id.gaitTitle).text = specialTitle

                val windowPadding =
                    AppConfig.dpToPx(150)
                val metrics = DisplayMetrics()
                activity!!.windowManager.defaultDisplay.getMetrics(metrics)
                val widthPixels = metrics.widthPixels
                // Pixels per unit of time for one side. Example: 1080 px width, 450 px padding and
                // total 30 give (1080-450)/60 = 10.5, so a left value of 30 becomes 315 px. When
                // total is 0, this is Infinity, 0*Infinity is NaN, toInt() yields 0, and the 3dp
                // minimum applies.
                val widthInPercentage = (widthPixels - windowPadding) / (total * 2)

                val specialLeft = customViewToTurn!!.findViewById<LinearLayout>(R.id.specialTurnLeft)
                val paramsLeft = specialLeft.layoutParams
                paramsLeft.width = (left * widthInPercentage).toInt()
                // A zero or negative width would hide the bar entirely, so it is replaced by a 3dp
                // sliver.
                if (paramsLeft.width <= 0) {
                    paramsLeft.width = AppConfig.dpToPx(3)

                } //We need to show it...
                specialLeft.layoutParams = paramsLeft
                specialLeft.setBackgroundColor(colorBar)

                val specialRight =
                    customViewToTurn!!.findViewById<LinearLayout>(R.id.specialTurnRight)
                val paramsRight = specialRight.layoutParams
                paramsRight.width = (right * widthInPercentage).toInt()
                if (paramsRight.width <= 0) {
                    paramsRight.width = AppConfig.dpToPx(3)
                } //We need to show it...
                specialRight.layoutParams = paramsRight
                specialRight.setBackgroundColor(colorBar)

                // Per-gait rows go into turnNormalBarChartView; the total row goes into
                // turnTotalBarChartView.
                if (paddings)
                    graphBinding!!.turnTotalBarChartView.addView(customViewToTurn)
                else
                    graphBinding!!.turnNormalBarChartView.addView(customViewToTurn)
            }
        }
    }


    /**
     * Draws the current graphType from the trainings field. It is called from onResume and from
     * the completion callback, so it must tolerate running before the data or the view exists.
     */
    fun refreshChart() {
        // Returns early when there is no view yet, or when the activity is null or finishing. `!=
        // false` is true in both of the last two cases.
        if (view == null || activity?.isFinishing != false) return
        // While trainings is null or the manager is still loading, only the overlay of the current
        // type's binding is shown. The later completion callback calls this method again.
        if (trainings == null || ActiveTrainingsManager.getInstance().isLoading) { //Not ready for calculation.
            when (graphType) {
                0, 5 -> graphBinding!!.loadingNewHorse.visibility = View.VISIBLE
                1, 6 -> barChartBinding!!.loadingNewHorseBarChart.visibility = View.VISIBLE
                2 -> trainingTypeBinding!!.loadingNewHorseTrainingType.visibility = View.VISIBLE
                3 -> performanceBinding!!.loadingNewHorsePerformanceBarChart.visibility = View.VISIBLE
                4 -> pieChartBinding!!.loadingNewHorseGroundChart.visibility = View.VISIBLE
            }
            return
        }
        // Types 0 and 5 share one layout, so all of its sections are hidden first. The summary
        // branch then re-shows summary, and populateGaitTurns re-shows the turn section.
        // trendBarChartView stays hidden in both cases.
        if (graphType == 0 || graphType == 5) {
            graphBinding!!.summary.visibility = View.GONE
            graphBinding!!.trendBarChartView.visibility =
                View.GONE
            graphBinding!!.turnBarChartView.visibility =
                View.GONE
        }
        // Every view below is computed over the trainings that fall within the App's global
        // rangeStart and rangeEnd.
        val trainingCalculator = TrainingCalculator(
            trainings!!,
            App.getInstance().rangeStart, App.getInstance().rangeEnd
        )
        val barChartHelper = BarChartHelper()
        // All helpers are built for every type, even though each branch uses only some of them.
        // The type filter is used only by branch 2.
        val trainingTypeFilter = TrainingTypeFilter(
            activity,
            trainingCalculator
        )
        val entriesCreator = ChartEntriesCreator(trainingCalculator)
        val pieChartHelper =
            PieChartHelper()
        when (graphType) {
            0 -> { // summary with gaits bar
                val trailLabelBasis =
                    getString(R.string.trends_trails, DistanceLongUnit.chosen().abbrLabel())
                val totalLabel =
                    getString(R.string.general_total) + " (" + DistanceLongUnit.chosen()
                        .abbrLabel() + ")"
                graphBinding!!.summary.visibility =
                    View.VISIBLE
                graphBinding!!.nrOfActivities.setText(trainingCalculator.trainings.size.toString())
                val totalHorseHours = trainingCalculator.totalTime()
                // totalTime is in minutes and is truncated to whole hours, so 150 minutes shows
                // "2".
                graphBinding!!.nrOfHours.setText(
                    (totalHorseHours / 60f).toInt().toString() // minutes to hours
                )
                val totalDistance = DistanceLongUnit.chosen()
                    .convert(trainingCalculator.totalDistance())
                // Rounding to 10^1 keeps one decimal place, so 12.345 becomes round(123.45) = 123,
                // which then becomes 12.3.
                val value1 = 1.0
                graphBinding!!.nrOfKm.setText(
                    (Math.round(totalDistance * Math.pow(10.0, value1)) / Math.pow(10.0, value1))
                        .toString()
                )
                graphBinding!!.placeholderTotalDistance.text = totalLabel
                graphBinding!!.placeholderTrailKm.text = trailLabelBasis
                // The trail distance is summed from each training's total.trailDistance, then
                // converted into the user's chosen distance unit and rounded the same way as the
                // total distance.
                val totalDistanceTrail = DistanceLongUnit.chosen()
                    .convert(trainingCalculator.trainings.sumByDouble { t -> t.total.trailDistance })
                graphBinding!!.nrOfTrailKm.text =
                    (Math.round(totalDistanceTrail * Math.pow(10.0, value1)) / Math.pow(
                        10.0,
                        value1
                    )).toString()

                // The help dialog reuses the trail label as its title and closes through its
                // single neutral button.
                graphBinding!!.trailHelpButton.setOnClickListener {
                    val builder = AlertDialog.Builder(requireContext())
                        .setTitle(trailLabelBasis)
                        .setNeutralButton(R.string.app_generic_ok) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .setMessage(R.string.trends_trails_help_body)
                    builder.show()
                }
                // The trail distance row is shown only when the TRAIL_DISTANCE feature flag is
                // enabled.
                if (FeatureFlag.TRAIL_DISTANCE.enabled())
                    graphBinding!!.trailDistance.visibility =
                        View.VISIBLE
                else
                    graphBinding!!.trailDistance.visibility = View.GONE


                val reactView = ReactRootView(activity)
                // The container is looked up through the activity's view hierarchy rather than
                // this fragment's binding, so it is whichever react_native_gaits_bar view is found
                // first.
                val gaitsBarContainer = activity?.findViewById<FrameLayout>(R.id.react_native_gaits_bar)
                gaitsBarContainer?.let { container ->
                    for (i in container.childCount - 1 downTo 0) {
                        val child = container.getChildAt(i)
                        if (child is ReactRootView) {
                            child.unmountReactApplication()
                            container.removeViewAt(i)
                        }
                    }
                }
                gaitsBarContainer?.addView(reactView)

                // Initial props for the "GaitsBarView" React component. The gait durations and
                // totalTime are multiplied by 60, turning minutes into seconds.
                val appProperties = Bundle()
                appProperties.putDouble(
                    "totalTime",
                    (trainingCalculator.totalTime() * 60.0).toDouble()
                )
                appProperties.putBoolean("icelandic", AppConfig.isIcelandic())
                appProperties.putBoolean("horizontal", false)
                appProperties.putString("userId", AppConfig.userId())

                val gaitsArrayList = listOf(
                    trainingCalculator.gaitTime(GaitType.WALK) * 60.0,
                    trainingCalculator.gaitTime(GaitType.TROT) * 60.0,
                    trainingCalculator.gaitTime(GaitType.CANTER) * 60.0
                )
                val gaitsArrayListForIcelandic = listOf(
                    trainingCalculator.gaitTime(GaitType.WALK) * 60.0,
                    trainingCalculator.gaitTime(GaitType.TROT) * 60.0,
                    trainingCalculator.gaitTime(GaitType.CANTER) * 60.0,
                    trainingCalculator.gaitTime(GaitType.TOLT) * 60.0
                )

                // Durations are in the order walk, trot, canter, with tölt appended as a fourth
                // value. This branch decides Icelandic through AppConfig.isIcelandic(), not
                // through the active-horse category check used elsewhere in this class.
                appProperties.putDoubleArray(
                    "gaitsDuration",
                    if (AppConfig.isIcelandic()) gaitsArrayListForIcelandic.toDoubleArray() else gaitsArrayList.toDoubleArray()
                )

                // The application is started after the view has been attached to the container.
                reactView.startReactApplication(
                    App.getInstance().reactNativeHost.reactInstanceManager,
                    "GaitsBarView",
                    appProperties
                )

                graphBinding!!.loadingNewHorse.visibility = View.GONE
            }
            1 -> { // gait distribution
                barChartBinding!!.distrubutionHeaderBarChart.text =
                    activity!!.getString(R.string.general_gait_distribution)
                barChartBinding!!.topGaitDescription2.visibility = View.VISIBLE

                if (ActiveHorsesHandler.getInstance().activeHorse?.category == HorseCategory.Icelandic.id
                    || ActiveHorsesHandler.getInstance().activeHorse?.category == HorseCategory.Icelandic.name)
                    barChartBinding!!.showToltHolder2.visibility = View.VISIBLE
                else
                    barChartBinding!!.showToltHolder2.visibility =
                        View.GONE

                // Builds one stacked BarEntry per period, with its x value counting up from 0 in
                // the iteration order of walkTime's keys.
                val values = ArrayList<BarEntry>()
                val walkTime =
                    entriesCreator.trainingCalculator.gaitTimePerPeriod(GaitType.WALK, entriesCreator.filter)
                val trotTime =
                    entriesCreator.trainingCalculator.gaitTimePerPeriod(GaitType.TROT, entriesCreator.filter)
                val canterTime =
                    entriesCreator.trainingCalculator.gaitTimePerPeriod(GaitType.CANTER, entriesCreator.filter)

                if (ActiveHorsesHandler.getInstance().activeHorse?.category == HorseCategory.Icelandic.id
                    || ActiveHorsesHandler.getInstance().activeHorse?.category == HorseCategory.Icelandic.name) {
                    val toltTime =
                        entriesCreator.trainingCalculator.gaitTimePerPeriod(GaitType.TOLT, entriesCreator.filter)
                    var counter = 0
                    // Each map must really be a LinkedHashMap holding every key that walkTime
                    // holds. Otherwise the cast or the `as Number` on a missing value throws.
                    for (record in walkTime.keys) {
                        val wlk = (walkTime as java.util.LinkedHashMap<*, *>)[record] as Number
                        val trt = (trotTime as java.util.LinkedHashMap<*, *>)[record] as Number
                        val cnt = (canterTime as java.util.LinkedHashMap<*, *>)[record] as Number
                        val tlt = (toltTime as java.util.LinkedHashMap<*, *>)[record] as Number
                        // The stack order is walk, trot, canter, tölt; the non-Icelandic branch
                        // below drops the last value.
                        values.add(BarEntry(counter.toFloat(), floatArrayOf(wlk.toFloat(), trt.toFloat(), cnt.toFloat(), tlt.toFloat())))
                        counter++
                    }
                } else {
                    var counter = 0
                    for (record in walkTime.keys) {
                        val wlk = (walkTime as java.util.LinkedHashMap<*, *>)[record] as Number
                        val trt = (trotTime as java.util.LinkedHashMap<*, *>)[record] as Number
                        val cnt = (canterTime as java.util.LinkedHashMap<*, *>)[record] as Number
                        values.add(BarEntry(counter.toFloat(), floatArrayOf(wlk.toFloat(), trt.toFloat(), cnt.toFloat())))
                        counter++
                    }
                }
                // The false flag here and the true flag in updateDistanceChart are the only
                // difference in how the two types call showBarChart.
                barChartHelper.showBarChart(values, barChartBinding!!.barChart, barChartBinding!!.axisLeftMax2, false)
                barChartBinding!!.loadingNewHorseBarChart.visibility = View.GONE
            }
            2 -> { // training types
                // The five holders and the five count labels are passed in matching index order
                // 0–4, so the n-th holder and the n-th label belong together.
                val bottomViews: LinkedList<LinearLayout> = LinkedList()
                bottomViews.add(trainingTypeBinding!!.typeHolderM0)
                bottomViews.add(trainingTypeBinding!!.typeHolderM1)
                bottomViews.add(trainingTypeBinding!!.typeHolderM2)
                bottomViews.add(trainingTypeBinding!!.typeHolderM3)
                bottomViews.add(trainingTypeBinding!!.typeHolderM4)

                val bottomTVest: LinkedList<TextView> = LinkedList()
                bottomTVest.add(trainingTypeBinding!!.times0)
                bottomTVest.add(trainingTypeBinding!!.times1)
                bottomTVest.add(trainingTypeBinding!!.times2)
                bottomTVest.add(trainingTypeBinding!!.times3)
                bottomTVest.add(trainingTypeBinding!!.times4)


                trainingTypeFilter.showTrainingTypes(bottomViews, bottomTVest, trainingTypeBinding!!.noDataText)
                trainingTypeBinding!!.loadingNewHorseTrainingType.visibility = View.GONE
            }
            // Rating values map to bar heights as follows: -1 (no rating) gives height 0, 0 gives
            // a 0.2 bar, and any other value is used as is. The x value is the list size before
            // the add, so bars stay consecutive from 0.
            3 -> { // rider and horse performance
                val riderData = ArrayList<BarEntry>()
                var rider: MutableMap<Any, Double> =
                    entriesCreator.trainingCalculator.riderPerformance(entriesCreator.filter)
                for (record in rider.keys) {
                    val num = rider[record]
                    if (rider[record] == -1.0)
                        riderData.add(
                            BarEntry(
                                riderData.size.toFloat(),
                                0.0f
                            )
                        ) // no rating
                    else if (rider[record] == 0.0)
                        riderData.add(
                            BarEntry(
                                riderData.size.toFloat(),
                                0.2f
                            )
                        ) // small bar so a zero rating stays visible
                    else
                        riderData.add(
                            BarEntry(
                                riderData.size.toFloat(),
                                num!!.toFloat()
                            )
                        )
                }

                barChartHelper.showPerformanceChart(riderData, performanceBinding!!.performanceHumanChart2, false)


                val horseData = ArrayList<BarEntry>()
                // The rider variable is reused for the horse map, and the same -1 and 0 mapping
                // applies to it.
                rider = entriesCreator.trainingCalculator.horsePerformance(entriesCreator.filter)
                for (record in rider.keys) {
                    when {
                        rider[record] == -1.0 -> horseData.add(
                            BarEntry(
                                horseData.size.toFloat(),
                                0.0f
                            )
                        )
                        rider[record] == 0.0 -> horseData.add(
                            BarEntry(
                                horseData.size.toFloat(),
                                0.2f
                            )
                        )
                        else -> horseData.add(
                            BarEntry(
                                horseData.size.toFloat(),
                                rider[record]!!.toFloat()
                            )
                        )
                    }
                }
                barChartHelper.showPerformanceChart(horseData, performanceBinding!!.performanceHorseChart2, true)
                performanceBinding!!.loadingNewHorsePerformanceBarChart.visibility = View.GONE
            }
            4 -> { // ground types
                val chart = pieChartBinding!!.graphPieView
                var entries: ArrayList<PieEntry>? = ArrayList()

                val soft = entriesCreator.trainingCalculator.groundTime(GroundType.SOFT).toFloat()
                val mid = entriesCreator.trainingCalculator.groundTime(GroundType.MEDIUM).toFloat()
                val hard = entriesCreator.trainingCalculator.groundTime(GroundType.HARD).toFloat()
                val theRest = entriesCreator.trainingCalculator.groundTime(GroundType.TRACK).toFloat()
                // When all four ground times are below 0.1, null is passed instead of a list.
                // Otherwise the entries sit at fixed indexes: soft, medium, hard, track.
                if (soft < 0.1 && mid < 0.1 && hard < 0.1 && theRest < 0.1)
                    entries = null
                else {
                    entries.add(0, PieEntry(soft))
                    entries.add(1, PieEntry(mid))
                    entries.add(2, PieEntry(hard))
                    entries.add(3, PieEntry(theRest))
                }

                // The labels are passed in the same soft, medium, hard order, with mixedLabel
                // standing for the TRACK slice. The full calculator is passed as well.
                pieChartHelper.showPieChart(chart, entries, pieChartBinding!!.softLabel, pieChartBinding!!.mediumLabel, pieChartBinding!!.hardLabel, pieChartBinding!!.mixedLabel, trainingCalculator)
                pieChartBinding!!.loadingNewHorseGroundChart.visibility = View.GONE
            }
            5 -> populateGaitTurns(trainingCalculator) // turns
            6 -> { // distance
                updateDistanceChart(barChartHelper, entriesCreator)
            }
        }
    }

    /**
     * Plots one bar per period of distancePerPeriod, with the index as x. It reuses the bar-chart
     * layout shared with type 1 and only changes the header text.
     */
    fun updateDistanceChart(barChartHelper: BarChartHelper, entriesCreator: ChartEntriesCreator) {
        barChartBinding!!.distrubutionHeaderBarChart.text = activity!!.getString(R.string.general_distance)
        val data = entriesCreator.trainingCalculator.distancePerPeriod(entriesCreator.filter)
        val entries = data.entries.mapIndexed { index, entry ->
            BarEntry(
                index.toFloat(),
                entry.value.toFloat()
            )
        }
        barChartHelper.showBarChart(entries, barChartBinding!!.barChart, barChartBinding!!.axisLeftMax2, true)
        barChartBinding!!.loadingNewHorseBarChart.visibility = View.GONE
    }

    /**
     * The listener is registered before any view exists. A callback that arrives early still
     * stores the trainings, and refreshChart returns because view is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity != null) {
            val resources = activity!!.resources
            resources.displayMetrics
        }
        ActiveTrainingsManager.getInstance().completions.add(completionListener)
    }

    /**
     * Reads graphType from the "position" argument (0 when it is absent), inflates that type's
     * layout and fills exactly one binding field. Each binding is built positionally, so the
     * argument order must match its constructor, not the local names.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var binding : ViewBinding? = null
        arguments?.let {
            graphType = it.getInt("position", defaultPosition)
        }
        when (graphType) {
            // Types 6 and 1 inflate the same layout and produce identical BarChartBinding objects;
            // only the order of the lookups differs.
            6 -> { // distance
                val layout = layoutInflater.inflate(R.layout.fragment_bar_chart, null, false) as LinearLayout
                val barView = layout!!.findViewById(R.id.barChart) as BarChart
                val distValue = layout.findViewById(R.id.axisLeftMax2) as TextView
                val distHeader = layout.findViewById(R.id.distrubutionHeaderBarChart) as TextView
                val loading = layout.findViewById(R.id.loadingNewHorseBarChart) as RelativeLayout
                val progressHolder = layout.findViewById(R.id.topGaitDescription2) as LinearLayout
                val barChartR = layout.findViewById(R.id.react_barChart) as FrameLayout
                val showToltLabel = layout.findViewById(R.id.showToltHolder2) as LinearLayout
                barChartBinding =
                    BarChartBinding(
                        layout,
                        distValue,
                        barView,
                        distHeader,
                        loading,
                        barChartR,
                        showToltLabel,
                        progressHolder
                    )
                binding = barChartBinding
            }
            1 -> { // gait distribution
                val layout = layoutInflater.inflate(R.layout.fragment_bar_chart, null, false) as LinearLayout
                val showToltLabel = layout!!.findViewById(R.id.showToltHolder2) as LinearLayout
                val progressHolder = layout.findViewById(R.id.topGaitDescription2) as LinearLayout
                val barView = layout.findViewById(R.id.barChart) as BarChart
                val loading = layout.findViewById(R.id.loadingNewHorseBarChart) as RelativeLayout
                val barChartR = layout.findViewById(R.id.react_barChart) as FrameLayout
                val distValue = layout.findViewById(R.id.axisLeftMax2) as TextView
                val distHeader = layout.findViewById(R.id.distrubutionHeaderBarChart) as TextView
                barChartBinding =
                    BarChartBinding(
                        layout,
                        distValue,
                        barView,
                        distHeader,
                        loading,
                        barChartR,
                        showToltLabel,
                        progressHolder
                    )
                binding = barChartBinding
            }
            3 -> { // rider and horse performance
                val layout = layoutInflater.inflate(R.layout.fragment_performance_bar_chart, null, false) as LinearLayout
                val happyHorse = layout!!.findViewById(R.id.happyHorse) as ImageView
                val happyRider = layout.findViewById(R.id.happyRider) as ImageView
                val loading = layout.findViewById(R.id.loadingNewHorsePerformanceBarChart) as RelativeLayout
                val horseChart = layout.findViewById(R.id.performanceHorseChart2) as BarChart
                val humanChart = layout.findViewById(R.id.performanceHumanChart2) as BarChart
                val reactPerformance =
                    layout.findViewById(R.id.react_performance) as FrameLayout

                performanceBinding = PerformanceBinding(
                    layout,
                    happyHorse,
                    happyRider,
                    loading,
                    horseChart,
                    humanChart,
                    reactPerformance
                )
                binding = performanceBinding
            }
            4 -> { // ground types
                val layout = layoutInflater.inflate(R.layout.fragment_pie_chart, null, false) as LinearLayout
                val view = layout!!.findViewById(R.id.graphPieHolderView) as LinearLayout
                val loading = layout.findViewById(R.id.loadingNewHorseGroundChart) as RelativeLayout
                val chart = layout.findViewById(R.id.graphPieView) as PieChart
                val important = layout.findViewById(R.id.mixedLabel) as TextView
                val hard = layout.findViewById(R.id.hardLabel) as TextView
                val soft = layout.findViewById(R.id.softLabel) as TextView
                val middle = layout.findViewById(R.id.mediumLabel) as TextView
                val pieR = layout.findViewById(R.id.react_pieChart) as FrameLayout

                pieChartBinding = PieChartBinding(
                    layout,
                    view,
                    chart,
                    hard,
                    loading,
                    middle,
                    important,
                    pieR,
                    soft
                )
                binding = pieChartBinding
            }
            2 -> { // training types
                val layout = layoutInflater.inflate(R.layout.trends_type_of_training_monthly, null, false) as LinearLayout
                val width = layout!!.findViewById(R.id.typeHolderM0) as LinearLayout
                val width2 = layout.findViewById(R.id.typeHolderM1) as LinearLayout
                val width3 = layout.findViewById(R.id.typeHolderM2) as LinearLayout
                val width4 = layout.findViewById(R.id.typeHolderM3) as LinearLayout
                val width5 = layout.findViewById(R.id.typeHolderM4) as LinearLayout

                val times0 = layout.findViewById(R.id.times0) as TextView
                val times1 = layout.findViewById(R.id.times1) as TextView
                val times2 = layout.findViewById(R.id.times2) as TextView
                val times3 = layout.findViewById(R.id.times3) as TextView
                val times4 = layout.findViewById(R.id.times4) as TextView
                val loading = layout.findViewById(R.id.loadingNewHorseTrainingType) as RelativeLayout
                val noData = layout.findViewById(R.id.no_data_text) as TextView

                trainingTypeBinding = TrainingTypeBinding(
                    layout,
                    loading,
                    noData,
                    times0,
                    times1,
                    times2,
                    times3,
                    times4,
                    width,
                    width2,
                    width3,
                    width4,
                    width5
                )
                binding = trainingTypeBinding
            }
            else -> { // summary and turns
                // This layout serves types 0 and 5 and every unknown type.
                val layout = layoutInflater.inflate(R.layout.fragment_graph_fragments, null, false) as LinearLayout
                val progressHolder = layout.findViewById(R.id.summary) as LinearLayout
                val normalBarView = layout.findViewById(R.id.turnBarChartView) as LinearLayout
                val paddingsBarView = layout.findViewById(R.id.turnNormalBarChartView) as LinearLayout
                val paddingsWholeBarView = layout.findViewById(R.id.turnTotalBarChartView) as LinearLayout
                val distValue = layout.findViewById(R.id.nrOfKm) as TextView
                val physicalValue = layout.findViewById(R.id.nrOfHours) as TextView
                val activitiesValue = layout.findViewById(R.id.nrOfActivities) as TextView
                val distHeader = layout.findViewById(R.id.distrubutionHeader) as TextView
                val loading = layout.findViewById(R.id.loadingNewHorse) as RelativeLayout
                val barView = layout.findViewById(R.id.trendBarChart) as HorizontalBarChart
                val barChart = layout.findViewById(R.id.trendBarChartView) as RelativeLayout
                val placeholderTotalDistance =
                    layout.findViewById(R.id.placeholderTotalDistance) as TextView
                val react_native_gaits_bar =
                    layout.findViewById(R.id.react_native_gaits_bar) as FrameLayout
                val react_summary_turns =
                    layout.findViewById(R.id.react_summary_turns) as FrameLayout
                val trailDistanceLayout =
                    layout.findViewById(R.id.trailDistance) as LinearLayout
                val trailDistance = layout.findViewById(R.id.nrOfTrailKm) as TextView
                val trailDistancePlaceHolder =
                    layout.findViewById(R.id.placeholderTrailKm) as TextView
                val trailHelp = layout.findViewById(R.id.trailHelpButton) as ImageButton

                // The views reach GraphBinding by position, so the argument order, not the local
                // variable names, decides which field each view ends up in.
                graphBinding =
                    GraphBinding(
                        layout,
                        distHeader,
                        loading,
                        activitiesValue,
                        physicalValue,
                        distValue,
                        trailDistance,
                        placeholderTotalDistance,
                        trailDistancePlaceHolder,
                        react_native_gaits_bar,
                        react_summary_turns,
                        progressHolder,
                        trailDistanceLayout,
                        trailHelp,
                        barView,
                        barChart,
                        normalBarView,
                        paddingsBarView,
                        paddingsWholeBarView
                    )
                binding = graphBinding
            }
        }

        return binding?.root
    }

    /**
     * Removing the same listener instance stops the manager from calling back into a destroyed
     * fragment.
     */
    override fun onDestroy() {
        ActiveTrainingsManager.getInstance().completions.remove(completionListener)
        super.onDestroy()
    }

    /**
     * Re-reads the manager's current list on every resume, so data that completed while the
     * fragment was paused is shown. If loading is still in progress, refreshChart shows the
     * overlay instead.
     */
    override fun onResume() {
        super.onResume()
        trainings = ActiveTrainingsManager.getInstance().trainings
        refreshChart()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Position 0 selects the summary view when the "position" argument is missing.
         */
        const val defaultPosition = 0
    }
}
