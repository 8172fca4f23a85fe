/*
 * Shows one page of a trends pager, chosen by the "position" argument, as a chart drawn from the
 * trainings held by ActiveTrainingsManager. onCreateView inflates only the layout for that page.
 * onResume and a completion callback from the manager both refresh trainingsList and then call
 * updateView. updateView shows a loading indicator while data is absent or still loading;
 * otherwise it builds TrainingStats for the app's start and end dates and hands it to the drawing
 * routine for the page. The summary page also mounts a React Native "GaitsBarView" and unmounts
 * any earlier one.
 */
package starttraining

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import app.lannetro.AppUtils
import app.chart.BarChartHelper
import app.chart.PieChartRenderer
import app.chart.TrendsData
import app.chart.TypeSummary
import app.ui.binding.PerformanceBarChartBinding
import app.ui.binding.PieChartBinding
import app.ui.binding.TrendsBarBinding
import app.ui.binding.TrendsSummaryBinding
import app.ui.binding.TrendsTypeOfTrainingMonthlyBinding
import com.facebook.react.ReactRootView
import elrelio.Gait
import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.DistanceLongUnit
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.trainings.ActiveTrainingsManager
import kotlin.math.roundToInt
import training.Training

class TrendsFragment : Fragment() {

    /**
     * Page index read from the arguments in onCreateView; it picks both the layout inflated and
     * the drawing branch in updateView, from 0 to 6.
     */
    private var position: Int = 0
    private var widthDp: Float = 0f

    /**
     * Only the binding for the current position is ever assigned, so the others stay null for the
     * life of this fragment.
     */
    private var barBinding: TrendsBarBinding? = null
    private var summaryBinding: TrendsSummaryBinding? = null
    private var performanceBinding: PerformanceBarChartBinding? = null
    private var pieBinding: PieChartBinding? = null
    private var trainingTypeBinding: TrendsTypeOfTrainingMonthlyBinding? = null

    /**
     * These getters throw on a null binding, so each is only reached from the branch of updateView
     * that matches the position whose layout was inflated.
     */
    private val barChartBinding: TrendsBarBinding
        get() = barBinding!!
    private val summaryChartBinding: TrendsSummaryBinding
        get() = summaryBinding!!
    private val performanceBarChartBinding: PerformanceBarChartBinding
        get() = performanceBinding!!

    private val pieChartBinding: PieChartBinding
        get() = pieBinding!!

    private val trainingTypeViewBinding: TrendsTypeOfTrainingMonthlyBinding
        get() = trainingTypeBinding!!

    /**
     * Starts as an empty list but is overwritten with whatever the manager supplies, which may be
     * null; null is treated the same as still loading.
     */
    private var trainingsList: List<Training>? = ArrayList()

    /**
     * Holds the React root mounted by showSummary so that the next call and onDestroy can unmount
     * it.
     */
    private var gaitsRootView: ReactRootView? = null

    /**
     * Registered in onCreate and removed in onDestroy; the manager may call it off the main
     * thread, so the redraw is posted to the UI thread, and it is dropped when the fragment has no
     * activity.
     */
    private val completion = object : ActiveTrainingsManager.Completion {
        override fun onComplete(data: List<Training>?) {
            Log.d("CHARTLOG", "Update Graph View part --1 ${data?.size}")
            trainingsList = data
            activity?.apply {
                runOnUiThread { updateView() }
            }
        }
    }


    companion object {
        /**
         * Shared by every instance, so swiping between pages logs one event per page change and a
         * repeat call for the same page logs nothing.
         */
        private var lastTrackedPage = -1

        fun trackPage(page: Int) {
            if (page == lastTrackedPage) return
            lastTrackedPage = page
            // An index outside 0..6 still becomes lastTrackedPage but sends no event.
            when (page) {
                0 -> SegmentAnalyticsEvent.TrendsSummaryViewed.trackEvent()
                1 -> SegmentAnalyticsEvent.TrendsDistanceViewed.trackEvent()
                2 -> SegmentAnalyticsEvent.TrendsGaitDistributionViewed.trackEvent()
                3 -> SegmentAnalyticsEvent.TrendsTurnsDistributionViewed.trackEvent()
                4 -> SegmentAnalyticsEvent.TrendsGroundDistributionViewed.trackEvent()
                5 -> SegmentAnalyticsEvent.TrendsPerformanceViewed.trackEvent()
                6 -> SegmentAnalyticsEvent.TrendsTrainingTypeViewed.trackEvent()
            }
        }
    }

    /**
     * The dialog title uses the abbreviated unit label while the message uses the full label of
     * the same chosen unit.
     */
    private fun showTrailDialog(trailTitle: String, view: View) {
        activity?.apply {
            AppUtils.createConfirmDialog(
                this,
                trailTitle,
                getString(R.string.trends_trails_message, DistanceLongUnit.chosen().fullLabel())
            ).show()
        }
    }

    /**
     * Fills the totals of page 0 and then replaces the gait bar with a freshly mounted React
     * Native view carrying the gait durations as props.
     */
    private fun showSummary(r: TrainingStats) {
        val unit = DistanceLongUnit.chosen()
        val trailTitle = getString(R.string.trends_trails, unit.abbrLabel())
        val totalLabel = "${getString(R.string.general_total)} (${unit.abbrLabel()})"

        summaryChartBinding.summaryContent.visibility = android.view.View.VISIBLE
        summaryChartBinding.totalCountText.text = r.count().toString()
        // The total duration is divided by 60 and rounded, so 5430 becomes 90.5 and then 91.
        summaryChartBinding.totalTimeText.text =
            (r.totalDuration() / 60f).roundToInt().toString()
        summaryChartBinding.totalDistanceText.text =
            AppUtils.roundTo(unit.convert(r.totalDistance()), 1)
        summaryChartBinding.totalLabelText.text = totalLabel
        summaryChartBinding.trailTitleText.text = trailTitle
        summaryChartBinding.trailDistanceText.text =
            AppUtils.roundTo(unit.convert(r.totalTrailDistance()), 1)
        summaryChartBinding.trailButton.setOnClickListener { showTrailDialog(trailTitle, it) }
        summaryChartBinding.trailSection.visibility = android.view.View.VISIBLE

        // Any earlier React root is unmounted and detached first; without this, each refresh would
        // add another gait bar to the frame.
        gaitsRootView?.let {
            it.unmountReactApplication()
            (it.parent as? ViewGroup)?.removeView(it)
        }
        val reactRootView = ReactRootView(activity)
        gaitsRootView = reactRootView
        // The container is looked up in the activity, not in this fragment's view; if it is not
        // found, the React root is started without being attached.
        val linearLayout =
            activity?.findViewById<FrameLayout>(R.id.react_native_gaits_bar)
        linearLayout?.addView(reactRootView)
        val props = Bundle()
        // Duration values are multiplied by 60 before going to the React component, while the
        // summary text above divides by 60.
        props.putDouble("totalTime", r.totalDuration() * 60.0)
        props.putBoolean("icelandic", AppUtils.isIcelandicActiveHorse())
        props.putBoolean("horizontal", false)
        props.putString("userId", AppUtils.getCurrentUserId())

        var gaitsDuration = doubleArrayOf(
            r.gaitDuration(Gait.WALK) * 60.0,
            r.gaitDuration(Gait.TROT) * 60.0,
            r.gaitDuration(Gait.CANTER) * 60.0
        )
        // Walk, trot and canter are always sent; for an Icelandic horse tolt is appended as a
        // fourth entry, so the array order must match what GaitsBarView expects.
        if (AppUtils.isIcelandicActiveHorse()) {
            gaitsDuration = doubleArrayOf(
                r.gaitDuration(Gait.WALK) * 60.0,
                r.gaitDuration(Gait.TROT) * 60.0,
                r.gaitDuration(Gait.CANTER) * 60.0,
                r.gaitDuration(Gait.TOLT) * 60.0
            )
        }
        props.putDoubleArray("gaitsDuration", gaitsDuration)
        val component = "GaitsBarView"

        reactRootView.startReactApplication(
            App.getInstance().reactNativeHost.reactInstanceManager,
            component,
            props
        )
        summaryChartBinding.loadingIndicator.visibility = android.view.View.GONE
    }


    /**
     * Draws page 3: one left/right bar row per gait plus a total row, all scaled against the
     * larger of the two total turn durations.
     */
    private fun showTurns(r: TrainingStats) {
        summaryChartBinding.turnsSection.visibility = android.view.View.VISIBLE

        summaryChartBinding.turnsLabel.text = requireActivity().getString(R.string.general_turns)

        // Passing null asks for the total over all gaits; e.g. left 12 and right 20 give turnsMax
        // 20, so the longest total bar spans the full available width.
        val turnsMax = maxOf(
            r.leftTurnsDuration(null),
            r.rightTurnsDuration(null)
        ).toFloat()

        // Both containers are cleared first because updateView can run many times and each call
        // would otherwise append duplicate rows.
        summaryChartBinding.leftTurnsContainer.removeAllViews()
        summaryChartBinding.rightTurnsContainer.removeAllViews()
        if (activity != null) {
            val title =  resources.getString(R.string.horse_gait_walk)
            addTurnRow(
                title,
                r.leftTurnsDuration(Gait.WALK),
                r.rightTurnsDuration(Gait.WALK),
                ContextCompat.getColor(
                    requireActivity(), R.color.colorWalk
                ),
                turnsMax.toDouble(), false
            )

            addTurnRow(
                resources.getString(R.string.horse_gait_trot),
                r.leftTurnsDuration(Gait.TROT),
                r.rightTurnsDuration(Gait.TROT),
                ContextCompat.getColor(
                    requireActivity(), R.color.colorTrot
                ),
                turnsMax.toDouble(), false
            )

            addTurnRow(
                resources.getString(R.string.horse_gait_canter),
                r.leftTurnsDuration(Gait.CANTER),
                r.rightTurnsDuration(Gait.CANTER),
                ContextCompat.getColor(
                    requireActivity(), R.color.colorCanter
                ),
                turnsMax.toDouble(), false
            )
            // The tolt row only appears for an Icelandic horse, matching the extra tolt entry sent
            // to the React gait bar.
            if (AppUtils.isIcelandicActiveHorse()) {
                addTurnRow(
                    resources.getString(R.string.horse_gait_tolt),
                    r.leftTurnsDuration(Gait.TOLT),
                    r.rightTurnsDuration(Gait.TOLT),
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorTolt
                    ),
                    turnsMax.toDouble(), false
                )
            }

            // isTotal true routes this row into the second container, separate from the per-gait
            // rows.
            addTurnRow(
                resources.getString(R.string.general_total),
                r.leftTurnsDuration(null),
                r.rightTurnsDuration(null),
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.colorPrimary
                ),
                turnsMax.toDouble(), true
            )

        }
        summaryChartBinding.loadingIndicator.visibility = android.view.View.GONE
    }

    /**
     * Adds one row of left/right turn bars; total rows go to the second container.
     */
    private fun addTurnRow(title: String, leftTime: Double, rightTime: Double, color: Int,  turnsMax: Double, isTotal: Boolean) {
        // Returns silently when the fragment is detached, so no row is added.
        if (activity != null) {
            if (requireActivity().windowManager != null) {
                val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val layout = inflater
                    .inflate(R.layout.hotizontalbarchart_mine, null) as LinearLayout

                // Values that round to at least 1 are shown in minutes, smaller ones as seconds:
                // 0.4 rounds to 0 and shows 24 seconds, while 0.6 rounds to 1 and shows 1 minute.
                val rightTimeString = if (rightTime.roundToInt() > 0) {
                    resources.getString(R.string.unit_minutes_short_num, rightTime.roundToInt())
                } else {
                    resources.getString(R.string.general_seconds_short, (rightTime * 60).roundToInt())
                }
                val leftTimeString = if (leftTime.roundToInt() > 0) {
                    resources.getString(R.string.unit_minutes_short_num, leftTime.roundToInt())
                } else {
                    resources.getString(R.string.general_seconds_short, (leftTime * 60).roundToInt())
                }
                (layout.findViewById<View>(R.id.rightValueTurn) as TextView).text = rightTimeString

                (layout.findViewById<View>(R.id.leftValueTurn) as TextView).text = leftTimeString


                (layout.findViewById<View>(R.id.gaitTitle) as TextView).text = title
                val width = requireActivity().resources.displayMetrics.widthPixels

                // Pixels per unit of time for one side: half of the screen width left after
                // subtracting 150 dp. With 1080 px, 450 px for 150 dp and turnsMax 20, this gives
                // 630 / 40 = 15.75 px, so a time of 10 becomes 157 px.
                val widthTurn = ((width - AppUtils.dpToPx(150)) / (2 * turnsMax))


                val leftTurn = layout.findViewById<LinearLayout>(R.id.specialTurnLeft)
                leftTurn.let {
                    val leftTurnParams = it.layoutParams
                    val leftTurnWidth = (widthTurn * leftTime).toInt()
                    // A zero or negative width falls back to 3 dp so that a colored stub stays
                    // visible; when turnsMax and the time are both 0, Infinity times 0 gives NaN,
                    // toInt maps it to 0, and this fallback applies.
                    leftTurnParams.width = if (leftTurnWidth > 0)  leftTurnWidth else AppUtils.dpToPx(3)// set width according to the calculation
                    it.layoutParams = leftTurnParams
                    it.setBackgroundColor(color)
                }


                val rightTurn = layout.findViewById<LinearLayout>(R.id.specialTurnRight)
                rightTurn.let {
                    val rightTurnParams = it.layoutParams
                    val rightTurnWidth = (widthTurn * rightTime).toInt()
                    rightTurnParams.width = if (rightTurnWidth > 0) rightTurnWidth  else AppUtils.dpToPx(3)
                    it.layoutParams = rightTurnParams
                    it.setBackgroundColor(color)
                }

                // The total row goes to rightTurnsContainer and every per-gait row goes to
                // leftTurnsContainer.
                if(isTotal){
                    summaryChartBinding.rightTurnsContainer.addView(layout)
                }else{
                    summaryChartBinding.leftTurnsContainer.addView(layout)
                }
            }
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val displayMetrics = activity?.resources?.displayMetrics
        widthDp = (displayMetrics?.widthPixels ?: 0) / (displayMetrics?.density ?: 1f)
        // Registering here means data that arrives before the view exists is stored, and
        // updateView returns early until the view is present.
        ActiveTrainingsManager.getInstance().addCompletion(completion)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Without arguments the position stays 0, the summary page.
        if (arguments != null) {
            position = requireArguments().getInt("position", 0)
        }

         // Pages 0 and 3 share the summary layout and pages 1 and 2 share the bar layout; any
         // other position inflates nothing and returns a null view, so updateView always returns
         // early.
         val binding: ViewBinding? = when (position) {
            0, 3 -> {
                summaryBinding = TrendsSummaryBinding.inflate(layoutInflater)
                summaryBinding
            }
            1, 2 -> {
                barBinding = TrendsBarBinding.inflate(layoutInflater)
                barBinding
            }

            4 -> {
                pieBinding = PieChartBinding.inflate(layoutInflater)
                pieBinding
            }

            5 -> {
                performanceBinding = PerformanceBarChartBinding.inflate(layoutInflater)
                performanceBinding
            }


            6 -> {
                trainingTypeBinding = TrendsTypeOfTrainingMonthlyBinding.inflate(layoutInflater)
                trainingTypeBinding
            }

            else -> null
        }

        return binding?.root
    }

    /**
     * Undoes onCreate's registration and releases the React root; bindings are left in place here.
     */
    override fun onDestroy() {
        ActiveTrainingsManager.getInstance().removeCompletion(completion)
        gaitsRootView?.unmountReactApplication()
        gaitsRootView = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Takes the manager's current list on every resume so the page shows data that arrived
        // while it was paused, then redraws.
        this.trainingsList = ActiveTrainingsManager.getInstance().trainings
        updateView()
    }


    private fun updateView() {
        // Guards against redraws from the callback after the view is gone or the activity is
        // closing.
        if (view == null || activity == null || activity!!.isFinishing) return

        // A list that exists while the manager is still loading counts as no data, so the run
        // block shows this page's spinner and returns from updateView.
        val r = trainingsList?.takeUnless {
            ActiveTrainingsManager.getInstance().loading
        } ?: run {
            when (position) {
                0, 3 -> {
                    summaryChartBinding.loadingIndicator.visibility = android.view.View.VISIBLE

                }
                1,2 -> {
                    barChartBinding.loadingIndicator.visibility = android.view.View.VISIBLE
                }
                4 -> {
                    pieChartBinding.loadingNewHorseGroundChart.visibility = android.view.View.VISIBLE
                }
                5 -> {
                    performanceBarChartBinding.loadingNewHorsePerformanceBarChart.visibility = android.view.View.VISIBLE
                }

                6-> {
                    trainingTypeViewBinding.loadingNewHorseTrainingType.visibility = android.view.View.VISIBLE
                }
            }
            return
        }

        // Both summary-layout pages hide all sections first; showSummary and showTurns then
        // re-show only their own section.
        if (position == 0 || position == 3) {
            summaryChartBinding.summaryContent.visibility = android.view.View.GONE
            summaryChartBinding.emptyText.visibility = android.view.View.GONE
            summaryChartBinding.turnsSection.visibility = android.view.View.GONE

        }


        // Statistics are limited to the app-wide start and end dates held by App.
        val stats = TrainingStats(r, App.getInstance().getStartDate(), App.getInstance().getEndDate())
        val barService = BarChartHelper()
        // The activity is non-null here because of the guard at the top of this method.
        val summaryService = TypeSummary(activity!!, stats)
        val graphData = TrendsData(stats)
        val pieRenderer = PieChartRenderer()


        when (position) {
            0 -> {
                showSummary(stats)
            }
            1 -> {
                showDistance(barService, graphData)
            }
            2 -> {
                showGaitDistribution(barService, graphData)
            }
            3 -> {
                showTurns(stats)
            }


            // The ground pie takes its four label views and the stats so that the renderer can
            // fill the soft, medium, hard and mixed legends.
            4 -> {
                pieRenderer.render(
                    pieChartBinding.graphPieView,
                    graphData.buildGroundPieEntries(),
                    pieChartBinding.softLabel,
                    pieChartBinding.mediumLabel,
                    pieChartBinding.hardLabel,
                    pieChartBinding.mixedLabel,
                    stats
                )
                pieChartBinding.loadingNewHorseGroundChart.visibility = android.view.View.GONE

            }
                // Two charts are drawn with the same helper: recovery bars with no labels and load
                // bars with graphData.loadLabels, each into its own chart view.
                5 -> {


                    barService.drawRiderHorseChart(
                        graphData.buildRecoveryBars(),
                        performanceBarChartBinding.performanceHumanChart2,
                        false,
                        emptyList()
                    )

                    barService.drawRiderHorseChart(
                        graphData.buildLoadBars(),
                        performanceBarChartBinding.performanceHorseChart2,
                        true,
                        graphData.loadLabels
                    )
                    performanceBarChartBinding.loadingNewHorsePerformanceBarChart.visibility = android.view.View.GONE

                }
                    // The holder and times lists are paired by index, M0 with times0 through M4
                    // with times4, so both lists must keep the same order and length.
                    6 -> {

                        summaryService.bindSummary(
                            holders = listOf(
                                trainingTypeViewBinding.typeHolderM0,
                                trainingTypeViewBinding.typeHolderM1,
                                trainingTypeViewBinding.typeHolderM2,
                                trainingTypeViewBinding.typeHolderM3,
                                trainingTypeViewBinding.typeHolderM4
                            ),
                            times = listOf(
                                trainingTypeViewBinding.times0,
                                trainingTypeViewBinding.times1,
                                trainingTypeViewBinding.times2,
                                trainingTypeViewBinding.times3,
                                trainingTypeViewBinding.times4
                            ),
                            noDataText = trainingTypeViewBinding.noDataText
                        )
                        trainingTypeViewBinding.loadingNewHorseTrainingType.visibility = android.view.View.GONE

        }
    }

    }

    /**
     * Shows the total distance bar chart.
     */
    private fun showDistance(
        service: BarChartHelper,
        graphData: TrendsData
    ) {
        // Draws page 1 with the total bars and graphData.totalLabels into the shared bar layout.
        barChartBinding.chartTitle.text = requireActivity().getString(R.string.general_distance)
        val bars = graphData.buildTotalBars()
        service.drawBarChart(bars, barChartBinding.barChart, barChartBinding.axisLeftMax2,true, graphData.totalLabels)

        barChartBinding.loadingIndicator.visibility = android.view.View.GONE
    }

    private fun showGaitDistribution(
        service: BarChartHelper,
        graphData: TrendsData
    ) {
        // Page 2 reuses the bar layout of page 1 but shows the gait legend, whose tolt entry is
        // visible only for an Icelandic horse.
        barChartBinding.chartTitle.text =
            requireActivity().getString(R.string.general_gait_distribution)
        barChartBinding.gaitLegend.visibility = android.view.View.VISIBLE
        if (AppUtils.isIcelandicActiveHorse()) {
            barChartBinding.toltLegend.visibility = android.view.View.VISIBLE
        } else {
            barChartBinding.toltLegend.visibility = android.view.View.GONE
        }
        val bars = graphData.buildGaitBars()
        // Uses the same labels as the distance chart but passes false where showDistance passes
        // true.
        service.drawBarChart(bars, barChartBinding.barChart, barChartBinding.axisLeftMax2,false, graphData.totalLabels)
        barChartBinding.loadingIndicator.visibility = android.view.View.GONE
    }


}
