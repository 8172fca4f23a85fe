/*
 * Runs the Trends tab: a toolbar, a horse or rider header, a ViewPager2 of period graphs with chip
 * indicators, React Native views for the period selector, premium banner and empty states, plus
 * CSV export and navigation buttons. Training data flows through the shared
 * ActiveTrainingsManager. The fragment asks it to reload for the selected horse id, with null
 * meaning the rider. It listens for the manager's empty-state and period callbacks, which rebuild
 * the pager and push the new range into the PeriodCompareController. Range changes made in the
 * controller are sent back to every weekly listener of the manager, so both sides end up in the
 * same handlers. Listeners and React root views added in onViewCreated are released in
 * onDestroyView, after which the binding is null. Export calls a Firebase callable function,
 * writes the returned CSV text to an app file and offers it through a share chooser.
 */
package trends2

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.facebook.react.ReactRootView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.functions.FirebaseFunctions
import horse.schvung.equilab.MainActivity
import horse.schvung.equilab.R
import horse.schvung.equilab.energy.EnergyActivity
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.Stable
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.models.enums.ScreenTrackingType
import horse.schvung.equilab.network.AnalyticsEvent
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.DataCache
import horse.schvung.equilab.network.ImageRetriever
import horse.schvung.equilab.network.PremiumCache
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.network.trainings.ActiveTrainingsManager
import horse.schvung.equilab.reactActivities.MonthlyRecap
import horse.schvung.equilab.reactActivities.PremiumEntryPoint
import horse.schvung.equilab.reactActivities.TrainingHistoryNewActivity
import horse.schvung.equilab.settings.SettingsActivity
import horse.schvung.equilab.social.SharedHorsesSelectorActivity
import horse.schvung.equilab.tabs.TabActivity
import horse.schvung.equilab.trainingComparator.TrainingComparator
import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.HorseListAdapter
import app.lannetro.HorseSelector
import app.lannetro.MonthlyRecapLoader
import app.lannetro.PeriodUtils
import app.lannetro.PremiumNavigator
import app.lannetro.TrendsPeriod
import callbacks.WeeklyListener
import app.lannetro.simpleClassName
import app.ui.binding.TrendsBinding
import trends.PeriodCompareController
import starttraining.TrendsFragment as TrendsGraphFragment
import time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.joda.time.DateTime
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Trends tab: graph pager, horse selector, CSV export and premium prompts.
 */
class TrendsFragment : Fragment() {

    /**
     * Read only by openEnergy, where it chooses between a loading alert and a no-trainings alert.
     */
    private var trainingsLoaded = true
    /**
     * Holds the Boolean last passed to the manager's empty listener and is false until the first
     * report; the pager, premium sheet and upgrade bubble all branch on it.
     */
    private var hasTrainings = false
    /**
     * Current period, replaced by each weekly callback; its id seeds the React selector, it picks
     * the export default range, and it is sent along with controller range changes.
     */
    private var periodType: TrendsPeriod = TrendsPeriod.Weekly
    /**
     * Bound to the current binding, so a new controller exists for each created view;
     * createFragment compares against wiredController to attach its forwarding listener once per
     * instance.
     */
    private var trendsController: PeriodCompareController? = null
    private var horse: Horse? = null
    /**
     * Kept so dismissPremiumSheet can close the sheet opened by showPremiumSheet.
     */
    private var premiumSheet: PremiumSheet? = null
    /**
     * Survives pager rebuilds so setupGraphPager can reopen the page the user was on instead of
     * jumping back to page 0.
     */
    private var selectedPage = 0
    /**
     * The single callback currently registered on the pager; setupGraphPager unregisters it before
     * registering a new one, otherwise every rebuild would stack another chip updater.
     */
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    /**
     * Identity of the controller that already received the forwarding listener, preventing
     * duplicates when page 0 is recreated by a rebuilt adapter.
     */
    private var wiredController: PeriodCompareController? = null

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window, which is why late callbacks read _binding instead.
     */
    private var _binding: TrendsBinding? = null
    private val rootViews = ArrayList<ReactRootView>()
    private val binding get() = _binding!!
    /**
     * Does nothing when there is no view.
     */
    fun scrollToTop() = _binding?.root?.scrollTo(0, 0)

    /**
     * Premium state at the last check; onResume compares against it to reload trainings only when
     * the state has changed since then.
     */
    private var lastPremium: Boolean = AppUtils.hasPremium()

    /** The listeners this view added to the shared ActiveTrainingsManager; onDestroyView removes them. */
    private var emptyListener: ((Boolean) -> Unit)? = null
    private var weeklyListener: WeeklyListener? = null


    //---------------------------- Activation Methods ---------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Startup crash log line followed by the class-name helper calls.
        CrashReporter.log("TrendsFragment onCreate")
        simpleClassName()
        val startupMessage = "App startup part ${simpleClassName()}1"

        // When cached user data is missing, MainActivity is started and the host activity
        // finished; the fragment's own setup is not stopped by this block.
        if (DataCache.instance().isUserDataMissing()) {
            startActivity(Intent(activity, MainActivity::class.java))
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = TrendsBinding.inflate(layoutInflater, container, false)
        val view = binding.root

        // A fresh controller per view because it holds this binding.
        trendsController = PeriodCompareController(requireActivity(), binding)

        val toolbar = view.findViewById<Toolbar>(R.id.tabs_trends_toolbar)
        toolbar?.title = getString(R.string.trends_trends)
        // Only the settings item is handled, and the listener returns false for every item.
        toolbar?.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_settings) {
                val intent = Intent(context, SettingsActivity::class.java)
                startActivity(intent)
            }
            false
        }

        setupHorseProfileClick(view)
        // First build without tab limits; the empty listener registered in onViewCreated rebuilds
        // the pager once the manager reports.
        setupGraphPager(view, false)
        // Sets the training count and the energy placeholder label.
        bindTrainingCount(view)

        view.findViewById<LinearLayout>(R.id.all_trainings_btn)?.setOnClickListener {
            openAllTrainings()
        }

        view.findViewById<LinearLayout>(R.id.energy_btn)?.setOnClickListener {
            openEnergy()
        }

        view.findViewById<LinearLayout>(R.id.training_comp)?.setOnClickListener {
            openComparison()
        }

        view.findViewById<LinearLayout>(R.id.training_export)?.setOnClickListener {
            // CSV export is a premium feature; non-premium users are sent to the subscription
            // screen with the ExportCSV reason, which requires the host to be a TabActivity
            // because the cast throws otherwise.
            if (AppUtils.hasPremium()) {
                showExportSheet()
            } else {
                PremiumNavigator.launch(activity as TabActivity, SubscriptionReason.ExportCSV, PremiumEntryPoint.OpenedFromTrends, null)
            }
        }

        // On first creation horse is still null, so this loads the rider's trainings.
        ActiveTrainingsManager.getOrCreate().reload(horse?.id)

        showHorseHeader(horse)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each ReactRootView is stored in rootViews so onDestroyView can unmount it; the selector
        // gets the user id and the current period id as initial props.
        val reactSelector = ReactRootView(activity)
        rootViews.add(reactSelector)
        binding.reactNativeSelectPeriod.apply {
            visibility = View.VISIBLE
            addView(reactSelector)
        }
        val reactBundleSelect = Bundle().apply {
            putString("userId", AppUtils.currentUserId)
            putString("periodType", periodType.id)
        }
        reactSelector.startReactApplication(
            App.instance.reactNativeHost.reactInstanceManager,
            "TrendsSelector",
            reactBundleSelect
        )

        // --- Premium Banner ---
        val reactBanner = ReactRootView(activity)
        // Tracked for unmounting like the selector.
        rootViews.add(reactBanner)
        val reactInstanceManager = App.instance.reactNativeHost.reactInstanceManager
        val bundle = Bundle().apply {
            putString("subscriptionReason", "TrendsBanner")
            putString("type", "trends")
        }
        reactBanner.startReactApplication(
            reactInstanceManager,
            "PremiumBanner",
            bundle
        )
        binding.reactNativePremiumBanner.addView(reactBanner)

        // When the manager is in the Total period and the user lacks premium, the pager is rebuilt
        // with limited tabs; every other case rebuilds it without limits. All view work is posted
        // with runOnUiThread, and nothing runs once the fragment has no activity.
        ActiveTrainingsManager.getOrCreate().addEmptyListener { hasTrainings ->
            this.hasTrainings = hasTrainings
            val isTotal = ActiveTrainingsManager.getOrCreate().isTotalPeriod
            if (isTotal && !AppUtils.hasPremium()) {
                activity?.runOnUiThread {
                    setupGraphPager(view, true)
                }
            } else if (isTotal && AppUtils.hasPremium()) {
                activity?.runOnUiThread {
                    setupGraphPager(view, false)
                }
            } else {
                activity?.runOnUiThread {
                    setupGraphPager(view, false)
                }
            }
            activity?.runOnUiThread {
                // The bubble is updated only if the view still exists when the posted block runs.
                if (_binding != null) updateUpgradeBanner()
            }
        }
        // Reads back the listener just registered, expecting it to be the last entry, so
        // onDestroyView removes exactly this instance.
        emptyListener = ActiveTrainingsManager.getOrCreate().emptyListeners.last()

        // Stores the period, saves the range app-wide with the start moved to midnight, and
        // reloads unless a load is already running. The controller update is posted to the UI
        // thread. The controller's own listener calls this same handler, so a range picked there
        // also takes this path.
        ActiveTrainingsManager.getOrCreate()
            .addWeeklyListener { startWeek: DateTime, endWeek: DateTime, periodTypeLocal: TrendsPeriod ->
                periodType = periodTypeLocal
                App.instance.setStartDate(startWeek.withTimeAtStartOfDay())
                App.instance.setEndDate(endWeek)

                if (!ActiveTrainingsManager.getOrCreate().loading) {
                    ActiveTrainingsManager.getOrCreate().reload(horse?.id)
                }

                activity?.runOnUiThread {
                    trendsController?.setPeriod(periodTypeLocal, startWeek.toDate(), endWeek.toDate())
                }
            }
        // Same read-back as for the empty listener, so removal in onDestroyView targets this
        // lambda.
        weeklyListener = ActiveTrainingsManager.getOrCreate().weeklyListeners.last()

        showMonthlyRecap()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Hidden and shown tabs do not get onResume, so the status bar style and screen tracking
        // are refreshed here when the tab becomes visible.
        if (!hidden) {
            (activity as TabActivity).setStatusBarStyle(false)
            ScreenTrackingType.TrendsScreen.setCurrentScreen(activity)
        }
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        val hasPremiumNow = AppUtils.hasPremium()
        // Premium-dependent views are toggled only when a view exists. A change in premium state
        // since the last check, for example after a purchase, reloads trainings so locked data is
        // fetched again; lastPremium is updated only in that case.
        if (_binding != null) {
            binding.reactNativePremiumBanner.isVisible = !hasPremiumNow
            binding.exportTrainingsPremiumBadge.isVisible = !hasPremiumNow
            binding.nonPremiumView.isVisible = isRepackagingActive()

            if (hasPremiumNow != lastPremium) {
                ActiveTrainingsManager.getOrCreate().reload(horse?.id)
                lastPremium = hasPremiumNow
            }
        }
        super.onResume()
    }

    override fun onDestroyView() {
        // React apps are unmounted and manager listeners removed before the binding is cleared, so
        // later manager callbacks no longer reach this view.
        rootViews.forEach { it.unmountReactApplication() }
        rootViews.clear()
        ActiveTrainingsManager.getOrCreate().emptyListeners.remove(emptyListener)
        ActiveTrainingsManager.getOrCreate().weeklyListeners.remove(weeklyListener)
        super.onDestroyView()
        _binding = null
    }


    //---------------------------- Helpers ---------------------------

    fun bindTrainingCount(root: View?) {
        // Counts the selected horse's trainings, then the rider's, then 0; for example, a horse
        // with 3 trainings yields the plural form for 3, and with no horse selected the rider's
        // list is used.
        val count = horse?.trainings?.size ?: DataCache.instance().userData?.trainings?.size ?: 0
        root?.findViewById<TextView>(R.id.all_trainings_nr)?.text =
            resources.getQuantityString(R.plurals.trainings, count, count)
        root?.findViewById<TextView>(R.id.energy_consumed_horse)?.text =
            "-- ${resources.getString(R.string.energy_mj_energy)}"
    }

    fun dismissBanner() {
        // Persisting the flag keeps updateUpgradeBanner from showing the bubble again; this needs
        // a live binding.
        binding.premiumRepackagingOnboardingBubble.visibility = View.GONE
        AppPrefs.instance.hasSeenPremiumRepackagingOnboardingBubble = true
    }

    fun dismissPremiumSheet() {
        premiumSheet?.dismiss()
    }

    /**
     * The default range is the app-wide start and end dates. Under repackaging it is replaced by
     * the calendar week, month or year containing today, for example the first to the last day of
     * the current month for Monthly. For Total it runs from the manager's earliest date, or now
     * when there is none, to now.
     */
    fun showExportSheet() {
        AnalyticsEvent.ExportPressedTrends.log()
        val context = activity ?: return
        var defaultRange = Pair(
            App.instance.getStartDate().toDate(),
            App.instance.getEndDate().toDate()
        )
        if (isRepackagingActive()) {
            defaultRange = when (periodType) {
                TrendsPeriod.Weekly -> Pair(
                    PeriodUtils.startOfWeek(Date()),
                    PeriodUtils.endOfWeek(Date())
                )
                TrendsPeriod.Monthly -> Pair(
                    PeriodUtils.startOfMonth(Date()),
                    PeriodUtils.endOfMonth(Date())
                )
                TrendsPeriod.Yearly -> Pair(
                    PeriodUtils.startOfYear(Date()),
                    PeriodUtils.endOfYear(Date())
                )
                TrendsPeriod.Total -> Pair(
                    ActiveTrainingsManager.getOrCreate().earliestDate?.toDate() ?: Date(),
                    Date()
                )
                else -> defaultRange
            }
        }

        val sheet = BottomSheetDialog(context)
        val sheetView = layoutInflater.inflate(R.layout.bottom_sheet_export, null)
        val sheetTitle = sheetView.findViewById<TextView>(R.id.sheet_title)
        val firstOption = sheetView.findViewById<TextView>(R.id.sheet_first)
        val secondOption = sheetView.findViewById<TextView>(R.id.sheet_second)

        // Captured when the sheet opens so the export targets the horse shown in its title even if
        // the selection changes.
        val currentHorse = horse

        // Null dates ask for all trainings; the loading indicator stays until exportAndShare hides
        // it.
        firstOption.setOnClickListener {
            exportAndShare(null, null, currentHorse)
            sheet.dismiss()
            binding.loadingExportFile.visibility = View.VISIBLE
            AnalyticsEvent.ExportPressedAllTrainings.log()
        }
        // Sends the default range as strings from Clock.format.
        secondOption.setOnClickListener {
            exportAndShare(
                Clock.format(defaultRange.first),
                Clock.format(defaultRange.second),
                currentHorse
            )
            sheet.dismiss()
            binding.loadingExportFile.visibility = View.VISIBLE
            AnalyticsEvent.ExportPressedSelectedPeriod.log()
        }

        // This format is only used for the label. The request itself receives ISO strings from
        // Clock.format.
        with(java.text.SimpleDateFormat("MM/dd/yy")) {
            secondOption.text = getString(R.string.trends_export_period,
                format(defaultRange.first),
                format(defaultRange.second)
            )
        }

        // Title names the horse, or uses the rider wording when no horse is selected.
        if (currentHorse != null) {
            sheetTitle.text = getString(R.string.trends_export_training_horse, currentHorse.name)
        } else {
            sheetTitle.text = getString(R.string.trends_export_training_rider)
        }

        sheet.setContentView(sheetView)
        sheet.show()
    }

    /**
     * A null file means the request failed: the spinner is hidden and a connectivity toast shown.
     * Otherwise the file is exposed through the FileProvider authority, which has to match the
     * provider declared by the app, and shared as text/csv through a chooser.
     */
    fun exportAndShare(startDate: String?, endDate: String?, horse: Horse?) {
        val activity = activity ?: return
        requestCsvExport(startDate, endDate, horse) { file ->
            if (file == null) {
                this@TrendsFragment.activity?.runOnUiThread {
                    _binding?.loadingExportFile?.visibility = View.GONE
                }
                Toast.makeText(activity, R.string.general_please_check_internet, Toast.LENGTH_LONG).show()
                return@requestCsvExport
            }

            val uri = FileProvider.getUriForFile(
                activity, "horse.schvung.equilab.fileprovider", file
            )

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "")
                putExtra(Intent.EXTRA_TEXT, "")
            }

            this@TrendsFragment.activity?.runOnUiThread {
                _binding?.loadingExportFile?.visibility = View.GONE
            }

            startActivity(Intent.createChooser(intent, getString(R.string.general_share)))
        }
    }

    fun requestCsvExport(
        startDate: String?,
        endDate: String?,
        horse: Horse?,
        callback: (File?) -> Unit
    ) {
        // Build the Callable Function data
        val timeZone = java.util.TimeZone.getDefault()
        // Offset of the device zone at this instant in whole hours, truncated: a +5:30 zone gives
        // 19,800,000 ms, which becomes 5; -3:30 becomes -3.
        val offset = timeZone.getOffset(java.util.Date().time).toLong()
        val timeZoneOffset = java.util.concurrent.TimeUnit.HOURS.convert(
            offset, java.util.concurrent.TimeUnit.MILLISECONDS
        )
        // Null start and end mean all trainings; a null horseId means the rider's trainings.
        val functionParameters: MutableMap<String, Any?> = HashMap()
        functionParameters["startDate"] = startDate
        functionParameters["endDate"] = endDate
        functionParameters["horseId"] = horse?.id
        functionParameters["utcOffset"] = timeZoneOffset
        // A single fixed file name; a previous export is deleted before the request so a file
        // exists only after this request's data is written.
        val file = File(context?.getExternalFilesDir("file"), "export.csv")
        file.takeIf { it.exists() }?.delete()
        FirebaseFunctions.getInstance()
            .getHttpsCallable("exportTrainingsToCSV")
            .call(functionParameters)
            .addOnSuccessListener { result ->
                CoroutineScope(Dispatchers.IO).launch {
                    // A result that is not a String produces an empty file; writing happens on the
                    // IO dispatcher, and the callback is called from that coroutine.
                    val data = (result.data as? String) ?: ""
                    file.writeText(data)
                    callback(file)
                }
            }
            .addOnFailureListener { e ->
                CrashReporter.log("Exception: ${e.message}")
                CrashReporter.recordNonFatal(Throwable("Something went from with the HTTPS request to backend"))
                callback(null)
            }
    }

    fun isRepackagingActive(): Boolean {
        // True only for users without premium while the repackaging flag is on.
        return FeatureFlag.PREMIUM_REPACKAGING.enabled() && !AppUtils.hasPremium()
    }

    private fun showHorseHeader(horse: Horse?) {
        val headerView = binding.horseProfileView
        val context = activity ?: return

        // Both branches make the image and name fully visible; only the name text and the image
        // source differ between horse and rider.
        if (horse != null) {
            headerView.horseName.text = horse.name
            ImageRetriever().loadHorseImage(horse, headerView.imageProfile, context)
            headerView.imageProfile.visibility = View.VISIBLE
            headerView.horseName.alpha = 1f
        } else {
            headerView.horseName.text = context.getString(R.string.calendar_me)
            ImageRetriever().loadUserImage(
                DataCache.instance().userData,
                headerView.imageProfile,
                context
            )
            headerView.imageProfile.visibility = View.VISIBLE
            headerView.horseName.alpha = 1f
        }
    }

    fun showAlert(title: String?, message: String) {
        // Does nothing without a context; both buttons only dismiss the dialog.
        context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle(title)
            builder.setMessage(message)
                .setPositiveButton(getString(R.string.general_ok)) { dialog, _ -> dialog.dismiss() }
                .setNegativeButton(getString(R.string.general_cancel)) { dialog, _ -> dialog.dismiss() }
            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

    fun showMonthlyRecap() {
        // The recap entry is not offered under repackaging. When the loader calls back, the entry
        // is shown and opens the recap for today's calendar date; the analytics event is tracked
        // even if the view is already gone.
        if (isRepackagingActive()) return
        MonthlyRecapLoader().load {
            activity?.runOnUiThread {
                _binding?.monthlyRecap?.setOnClickListener {
                    startActivity(
                        MonthlyRecap.createIntentFromDate(
                            activity, PeriodUtils.toCalendarDate(Date()).toDate()
                        )
                    )
                }
                _binding?.monthlyRecap?.visibility = View.VISIBLE
            }
            SegmentAnalyticsEvent.MonthlyRecapShown.trackEvent()
        }
    }

    fun setupHorseProfileClick(view: View?) {
        // Needs both an activity and the profile view; otherwise no click handler is set.
        val activity = activity ?: return
        if (view?.findViewById<View>(R.id.horse_profile_view) == null) return

        view.findViewById<View>(R.id.horse_profile_view).setOnClickListener {
            // Opening the picker also dismisses the onboarding bubble for good.
            dismissBanner()

            HorseSelector.pickHorse(
                horse?.id,
                requireActivity(),
                true,
                false
            ) { listItem ->
                if (!listItem.isAvailableForSelection) {
                    PremiumNavigator.launch(activity, SubscriptionReason.UnlimitedHorses, null, null)
                    return@pickHorse
                }

                when {
                    listItem.type == HorseListAdapter.RowType.USER -> {
                        horse = null
                        ActiveTrainingsManager.getOrCreate().reload(null)
                        showHorseHeader(null)
                    }

                    // A row whose data is not a Horse leaves horse null, so the rider's trainings
                    // are reloaded.
                    listItem.type == HorseListAdapter.RowType.HORSE -> {
                        horse = listItem.data as? Horse
                        ActiveTrainingsManager.getOrCreate().reload(horse?.id)
                        showHorseHeader(horse)
                    }

                    // Stable rows open the shared-horse selector and do not change the current
                    // horse.
                    listItem.type == HorseListAdapter.RowType.STABLE -> {
                        val stable = listItem.data as? Stable
                        stable?.id?.let { stableId ->
                            val intent = SharedHorsesSelectorActivity.createIntent(
                                requireActivity(), stableId
                            )
                            requireActivity().startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds chips, page callback and adapter, keeping selectedPage.
     */
    private fun setupGraphPager(view: View?, limitTabs: Boolean) {
        val pager = view?.findViewById<ViewPager2>(R.id.graphViewPager)

        // True only when the training cache is empty and a selected horse has an empty list; with
        // no horse selected the comparison with true is false, so this is false.
        val isNoTrainings =
            DataCache.instance().trainingCache.isEmpty() && horse?.trainings?.isEmpty() == true

        val showPremium =
            !limitTabs && hasTrainings && isNoTrainings

        val chips = listOf(
            view?.findViewById<ImageView>(R.id.chipTurn0),
            view?.findViewById<ImageView>(R.id.chipTurn1),
            view?.findViewById<ImageView>(R.id.chipTurn2),
            view?.findViewById<ImageView>(R.id.chipTurn3),
            view?.findViewById<ImageView>(R.id.chipTurn4),
            view?.findViewById<ImageView>(R.id.chipTurn5),
            view?.findViewById<ImageView>(R.id.chipTurn6)
        )

        // Without the flag, all seven chips show in full mode, and only the first two show in
        // limited or teaser mode; with the flag, visibility is left as it is.
        if (!FeatureFlag.PREMIUM_REPACKAGING.enabled()) {
            if (!limitTabs && !showPremium) {
                chips.forEach { it?.isVisible = true }
            } else {
                chips.forEach { chip -> chip?.isVisible = false }
                chips[0]?.isVisible = true
                chips[1]?.isVisible = true
            }
        }
        // Every chip is reset to gray and the first highlighted; onPageSelected then highlights
        // the real page.
        for (chip in chips) {
            chip?.setImageDrawable(ContextCompat.getDrawable(App.instance, R.drawable.chip_materiel_filled_gray))
        }
        chips[0]?.setImageDrawable(ContextCompat.getDrawable(App.instance, R.drawable.chip_material_filled))

        val listener = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Positions 0 to 6 match the seven chips, since the adapter has at most seven
                // pages.
                selectedPage = position
                for (chip in chips) {
                    chip?.setImageDrawable(ContextCompat.getDrawable(App.instance, R.drawable.chip_materiel_filled_gray))
                }
                chips[position]?.setImageDrawable(ContextCompat.getDrawable(App.instance, R.drawable.chip_material_filled))

                TrendsGraphFragment.trackPage(position)

                // Caption for the free tier under repackaging, one per page; other positions get
                // an empty string.
                binding.nonPremiumDescription.text = when (position) {
                    0 -> getString(R.string.trends_premium_repackaging_trends_free_caption_summary_view)
                    1 -> getString(R.string.trends_premium_repackaging_trends_free_caption_distance_view)
                    2 -> getString(R.string.trends_premium_repackaging_trends_free_caption_gait_dist_view)
                    3 -> getString(R.string.trends_premium_repackaging_trends_free_caption_turns_view)
                    4 -> getString(R.string.trends_premium_repackaging_trends_free_caption_ground_view)
                    5 -> getString(R.string.trends_premium_repackaging_trends_free_caption_performance_view)
                    6 -> getString(R.string.trends_premium_repackaging_trends_free_caption_training_type_view)
                    else -> ""
                }
            }
        }
        // Replacing the old callback keeps exactly one registered.
        pageChangeCallback?.let { pager?.unregisterOnPageChangeCallback(it) }
        pageChangeCallback = listener
        pager?.registerOnPageChangeCallback(listener)

        // A fresh adapter on every rebuild picks up the current flags.
        val adapter = PeriodPagerAdapter(requireActivity(), limitTabs, hasTrainings)

        // Clearing the adapter first detaches the old pages before the new ones are created; the
        // previous page is then restored without animation.
        pager?.adapter = null
        pager?.adapter = adapter
        pager?.setCurrentItem(selectedPage, false)
        adapter.notifyDataSetChanged()
    }

    fun maybeShowPremiumSheet() {
        // Shown at most once: it needs the flag, premium in the cache, hasTrainings true and the
        // seen flag unset.
        if (FeatureFlag.PREMIUM_REPACKAGING.enabled()) {
            val totallyReloaded = (PremiumCache.instance().currentPremiumState?.hasPremium == true)
            val noTrainingsUnlocked = hasTrainings

            if (totallyReloaded && noTrainingsUnlocked) {
                if (!AppPrefs.instance.hasSeenPremiumRepackagingPopUp) {
                    showPremiumSheet()
                }
            }
        }
    }

    fun showPremiumSheet() {
        premiumSheet = PremiumSheet()
        premiumSheet?.show(childFragmentManager, "PremiumRepackagingBottomSheet")
        // Marked as seen as soon as it is shown, before the user dismisses it.
        AppPrefs.instance.hasSeenPremiumRepackagingPopUp = true
    }

    private fun updateUpgradeBanner() {
        val prefs = AppPrefs.instance
        if (FeatureFlag.PREMIUM_REPACKAGING.enabled()) {
            // lacksPremium is true only for a known non-premium state, so a null state counts as
            // not lacking. The bubble shows with the flag on, not lacking premium, hasTrainings
            // false and the bubble not yet seen; for example, a null state with hasTrainings false
            // and an unset flag shows it.
            val lacksPremium = PremiumCache.instance().currentPremiumState?.hasPremium == false
            if (!lacksPremium && !hasTrainings && !prefs.hasSeenPremiumRepackagingOnboardingBubble) {
                binding.premiumRepackagingOnboardingBubble.isVisible = true
                binding.premiumRepackagingOnboardingBubble.setOnClickListener {
                    dismissBanner()
                }
            } else {
                binding.premiumRepackagingOnboardingBubble.isVisible = false
            }
        } else {
            binding.premiumRepackagingOnboardingBubble.isVisible = false
        }
    }

    fun openAllTrainings() {
        val intent = Intent(activity, TrainingHistoryNewActivity::class.java)
        // With no horse selected, "me" is true and the horse extra is the JSON encoding of null;
        // defaults are encoded so the receiver gets every field.
        intent.putExtra("me", horse == null)
        val json = Json { encodeDefaults = true }
        intent.putExtra("horse", json.encodeToString(horse))
        startActivity(intent)
    }

    fun openEnergy() {
        // Opens energy only for a selected horse that has at least one training and whose id
        // differs from the current user id. A null horse gets the no-horse alert. Any other case
        // gets the loading alert or the no-trainings alert; for example, a horse with zero
        // trainings ends in the no-trainings alert.
        val trainingCount = horse?.trainings?.size ?: 0
        if (trainingCount > 0 && horse?.id != AppUtils.currentUserId && horse != null) {
            val intent = Intent(activity, EnergyActivity::class.java)
            AnalyticsEvent.EnergyPressedTrends.log()
            startActivity(intent)
        } else if (horse == null) {
            showAlert(
                getString(R.string.trends_dialog_title_no_horse_chosen),
                getString(R.string.trends_dialog_text_no_horse_chosen_energy)
            )
        } else {
            if (!trainingsLoaded) {
                showAlert(getString(R.string.general_loading), "")
            } else {
                showAlert(
                    getString(R.string.trends_dialog_title_no_trainings),
                    getString(R.string.trends_dialog_text_no_trainings)
                )
            }
        }
    }

    fun openComparison() {
        val intent = Intent(activity, TrainingComparator::class.java)
        startActivity(intent)
    }

    companion object {
        /**
         * Empty-state names passed to React for blocked pages 1 to 6; position 0 has no entry, and
         * createFragment falls back to DistanceView.
         */
        private val pageNames = mapOf(
            1 to "DistanceView", 2 to "GaitDistView", 3 to "TurnsView",
            4 to "GroundView", 5 to "REPerformanceView", 6 to "TypeOfTrainingView"
        )
    }

    /**
     * Hosts a single React app inside the base layout, choosing TrendsEmptyState under the flag
     * and TrendsView otherwise. The fragment arguments are passed as initial props, and the app is
     * unmounted when the view is destroyed.
     */
    class ReactEmptyStateFragment : Fragment() {
        private var reactRootView: ReactRootView? = null

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.activity_react_base, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            val react = ReactRootView(activity)
            reactRootView = react
            this.view?.findViewById<FrameLayout>(R.id.react_native_base_view)?.addView(react)

            val key = if (FeatureFlag.PREMIUM_REPACKAGING.enabled()) {
                "TrendsEmptyState"
            } else {
                "TrendsView"
            }
            react.startReactApplication(
                App.instance.reactNativeHost.reactInstanceManager,
                key,
                arguments
            )
        }

        override fun onDestroyView() {
            reactRootView?.unmountReactApplication()
            reactRootView = null
            super.onDestroyView()
        }
    }

    /**
     * Page count is 7 under the flag; without it, 2 if either flag passed in is set, else 7. Pages
     * are graph fragments unless replaced by a React teaser or empty state.
     */
    inner class PeriodPagerAdapter(
        private val fragmentActivity: FragmentActivity,
        private val showPremiumTeaser: Boolean,
        private val limitedPages: Boolean
    ) : FragmentStateAdapter(fragmentActivity) {

        override fun getItemCount(): Int = when {
            FeatureFlag.PREMIUM_REPACKAGING.enabled() -> 7
            limitedPages -> 2
            showPremiumTeaser -> 2
            else -> 7
        }

        override fun createFragment(position: Int): Fragment {
            val fragment = TrendsGraphFragment()
            val bundle = Bundle()
            bundle.putInt("position", position)
            fragment.arguments = bundle

            // Premium Teaser for Non-Premium users
            if (!FeatureFlag.PREMIUM_REPACKAGING.enabled() && showPremiumTeaser && position == 1) {
                val react = ReactEmptyStateFragment()
                val reactBundle = Bundle().apply {
                    putString("id", "PremiumView")
                }
                react.arguments = reactBundle
                return react
            }

            // When limitedPages is set, a premium user under the flag gets every page from 1 on
            // blocked, and anyone else only page 1; for example, page 3 is blocked in the first
            // case and shows its graph in the second.
            val blockGraph = if (limitedPages) {
                val hasPremium = FeatureFlag.PREMIUM_REPACKAGING.enabled() &&
                        PremiumCache.instance().currentPremiumState?.hasPremium == true
                if (hasPremium) position >= 1
                else position == 1
            } else false

            if (blockGraph) {
                val react = ReactEmptyStateFragment()
                val reactBundle = Bundle().apply {
                    putString("emptyStateType", pageNames[position] ?: "DistanceView")
                }
                react.arguments = reactBundle
                return react
            }

            // Wire controller listener for the first tab
            if (position == 0 && wiredController !== trendsController) {
                wiredController = trendsController
                trendsController?.listeners?.add { start, end ->
                    for (listener in ActiveTrainingsManager.getOrCreate().weeklyListeners) {
                        listener(
                            org.joda.time.DateTime(start),
                            org.joda.time.DateTime(end),
                            this@TrendsFragment.periodType
                        )
                    }
                }
            }
            return fragment
        }
    }
}
