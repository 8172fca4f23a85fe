/*
 * Shows the detailed analysis of one training as swipeable tabs and asks the React Native side for
 * that training's data. On creation the activity builds the tab titles and pager from the intent
 * extras and registers a local broadcast receiver. It then fires a fetchTrainingDetailsData event
 * tagged with a fresh request id. The receiver accepts only the broadcast carrying that id,
 * refreshes the loaded tab fragments and may show one special-training banner. Premium state is
 * rechecked on every resume, and React root views are unmounted and the receiver unregistered in
 * onDestroy.
 */
package horse.schvung.equilab.reactActivities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2

import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.google.android.material.tabs.TabLayout

import trainingdetails.GaitlessTab
import trainingdetails.TrainingPagerAdapter
import trainingdetails.TrainingTab
import trainingdetails.TrainingTabFragment

import horse.schvung.equilab.R
import horse.schvung.equilab.models.enums.FeatureFlag
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.network.segmentAnalytics.SubscriptionReason
import horse.schvung.equilab.ReactCommunicator

import app.lannetro.AppUtils as UserAccount

import app.ui.binding.TrainingDetailsBinding

import java.util.ArrayList
import java.util.UUID

class TrainingDetailsActivity : AppCompatActivity(), DefaultHardwareBackBtnHandler {
  private lateinit var binding: TrainingDetailsBinding
  /**
   * Read from the intent in setupTabs and sent with the fetch request; stays empty when the extra
   * is missing.
   */
  private var trainingId: String = ""
  /**
   * A non-empty list switches the whole screen to the gaitless tab set, in titles, adapter and
   * analytics alike.
   */
  private var gaitlessFlags: ArrayList<String> = arrayListOf()
  /**
   * Kept only so onDestroy can unregister the same instance that registerResponseReceiver added.
   */
  private var receiver: BroadcastReceiver? = null
  /**
   * Holds the PremiumButton root while it is mounted; togglePremiumBanner treats null here as no
   * button shown.
   */
  private var premiumView: ReactRootView? = null
  /**
   * Holds the PremiumBanner root built in onCreate, kept apart from premiumView.
   */
  private var bannerView: ReactRootView? = null
  /**
   * Id of the latest fetch; ResponseReceiver drops any broadcast whose requestId differs from it.
   */
  private var requestId: String = ""
  /**
   * Tab titles in pager order; its size bounds the fragment loops in setAllExpanded and
   * refreshExpandedRows.
   */
  private var tabTitles: List<String> = emptyList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = TrainingDetailsBinding.inflate(layoutInflater)
    setContentView(binding.root)

    with(binding.trainingDetailsToolbar) {
      title = getString(R.string.training_details_action)
      navigationIcon = getDrawable(R.drawable.ic_arrow_back)
      setNavigationOnClickListener { onNavigationClick(it) }
    }

    // Order matters: setupTabs sets trainingId before sendFetchRequest reads it, and the receiver
    // is registered before the request goes out so a quick answer is not lost.
    setupTabs()
    registerResponseReceiver()
    sendFetchRequest()

    // This local is stored in bannerView, not in the premiumView field, so togglePremiumBanner's
    // null check does not see this banner.
    val premiumView = ReactRootView(this)
    bannerView = premiumView
    val reactInstanceManager = App.getInstance().reactNativeHost.reactInstanceManager
    val initialProps = Bundle().apply {
      putString("subscriptionReason", "detailedStatsBanner")
      putString("type", "trends")
    }
    premiumView.startReactApplication(
      reactInstanceManager,
      "PremiumBanner",
      initialProps
    )

    binding.reactNativePremiumBanner.addView(premiumView)
  }

  override fun onDestroy() {
    // Both roots are unmounted before super.onDestroy; premiumView is null unless
    // togglePremiumBanner left a button mounted.
    bannerView?.unmountReactApplication()
    premiumView?.unmountReactApplication()
    receiver?.also {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
    }
    super.onDestroy()
  }

  override fun invokeDefaultOnBackPressed() {}

  /**
   * Runs on every return to the screen, so tracking and premium visibility follow the current
   * account state. Without the repackaging flag the React button is toggled; with it, both
   * non-premium views are hidden for premium users and shown for others.
   */
  override fun onResume() {
    super.onResume()
    trackCurrentTab()

    if (!FeatureFlag.PREMIUM_REPACKAGING.enabled()) {
      togglePremiumBanner()
      return
    }

    val isPremium = UserAccount.hasPremium()
    if (isPremium) {
      binding.nonPremiumView.visibility = View.GONE
      binding.reactNativePremiumBanner.visibility = View.GONE
      return
    }

    binding.nonPremiumView.visibility = View.VISIBLE
    binding.reactNativePremiumBanner.visibility = View.VISIBLE
  }

  private fun setupTabs() {
    // A missing trainingId extra leaves an empty id; a missing gaitlessFlags extra keeps the empty
    // list and thus the full tab set.
    trainingId = intent.getStringExtra("trainingId") ?: ""
    intent.getStringArrayListExtra("gaitlessFlags")?.let { gaitlessFlags = it }

    val titles = mutableListOf<String>()
    // One title per enum entry in declaration order, so a tab's position matches its adapter page
    // and the index trackCurrentTab looks up.
    if (gaitlessFlags.isNotEmpty()) {
      GaitlessTab.values().forEach {
        titles.add(
          when (it) {
            GaitlessTab.Speed -> getString(R.string.general_speed)
            GaitlessTab.Elevation -> getString(R.string.general_elevation)
          },
        )
      }
    } else {
      TrainingTab.values().forEach {
        titles.add(
          when (it) {
            TrainingTab.Speed -> getString(R.string.general_speed)
            TrainingTab.Tempo -> getString(R.string.general_beat)
            TrainingTab.Transition -> getString(R.string.general_transition)
            TrainingTab.Stride -> getString(R.string.general_stride)
            TrainingTab.Elevation -> getString(R.string.general_elevation)
          },
        )
      }
    }
    tabTitles = titles

    val tabLayout = binding.trainingDetailsTabLayout
    tabTitles.forEach { title ->
      tabLayout.addTab(tabLayout.newTab().setText(title))
    }
    tabLayout.tabGravity = TabLayout.GRAVITY_FILL

    val pagerAdapter = TrainingPagerAdapter(
      activity = this,
      titles = tabTitles,
      trainingId = trainingId,
      gaitlessFlags = gaitlessFlags,
    )

    with(binding.trainingDetailsViewPager) {
      adapter = pagerAdapter
      // Keeps the other pages alive around the current one, e.g. five tabs give a limit of four,
      // so fragments for every tab can stay loaded for the expand and collapse loops;
      // coerceAtLeast stops an empty title list from yielding a negative value.
      offscreenPageLimit = (tabTitles.size - 1).coerceAtLeast(0)
    }

    // Tab clicks move the pager and page swipes select the matching tab, so a swipe reaches
    // trackCurrentTab through the tab's select call.
    tabLayout.addOnTabSelectedListener(
      object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
          tab?.also {
            binding.trainingDetailsViewPager.currentItem = it.position
            trackCurrentTab()
          }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {}
        override fun onTabReselected(tab: TabLayout.Tab?) {}
      },
    )

    binding.trainingDetailsViewPager.registerOnPageChangeCallback(
      object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
          tabLayout.getTabAt(position)?.select()
          // The caption is picked by page position alone, with the same mapping for both tab sets;
          // positions past 4 get an empty caption.
          binding.nonPremiumDescription.text =
            when (position) {
              0 -> getString(R.string.trends_premium_repackaging_detailed_stats_free_caption_speed_tab)
              1 -> getString(R.string.trends_premium_repackaging_detailed_stats_free_caption_elevation_tab)
              2 -> getString(R.string.trends_premium_repackaging_detailed_stats_free_caption_transition_tab)
              3 -> getString(R.string.trends_premium_repackaging_detailed_stats_free_caption_tempo_tab)
              4 -> getString(R.string.trends_premium_repackaging_detailed_stats_free_caption_stride_tab)
              else -> ""
            }
        }
      },
    )
  }

  private fun registerResponseReceiver() {
    // Answers must carry the MY_MESSAGE action to reach this receiver; the DEFAULT category is
    // added to the filter too.
    val filter = IntentFilter(MY_MESSAGE)
    filter.addCategory(Intent.CATEGORY_DEFAULT)
    val r = ResponseReceiver()
    LocalBroadcastManager.getInstance(this).registerReceiver(r, filter)
    receiver = r
  }

  private fun sendFetchRequest() {
    // A fresh id per call turns answers to any earlier request stale, since ResponseReceiver
    // compares against this field.
    requestId = UUID.randomUUID().toString()
    val params = Arguments.createMap()
    params.putString("trainingId", trainingId)
    params.putString("requestId", requestId)
    // The event goes to the current React context; the answer comes back later as a local
    // broadcast handled by ResponseReceiver.
    ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(this)).sendEvent(
      App.getInstance()
        .reactNativeHost.reactInstanceManager
        ?.currentReactContext,
      "fetchTrainingDetailsData",
      params,
    )
  }

  fun onNavigationClick(view: View?) {
    finish()
  }

  private fun showDrivingTrainingBanner() {
    // The three banner methods share this one button, so whichever runs last sets its text and
    // click handler.
    with(binding.specialTrainingButton) {
      visibility = View.VISIBLE
      text = getString(R.string.training_type_driving)
      setOnClickListener { v -> onDrivingHelpClick(v) }
    }
  }

  fun onDrivingHelpClick(view: View?) {
    val builder = AlertDialog.Builder(this)
    // Non-cancelable, so the dialog closes only through its OK button; the other two help dialogs
    // behave the same way.
    builder
      .setTitle(getString(R.string.training_type_driving))
      .setMessage(getString(R.string.training_type_driving_help_message))
      .setPositiveButton(
        getString(R.string.general_ok),
      ) { dialog, _ -> dialog.dismiss() }
      .setCancelable(false)
    builder.create().show()
  }

  private fun showPoorGpsBanner() {
    with(binding.specialTrainingButton) {
      visibility = View.VISIBLE
      text = getString(R.string.during_training_poor_gps)
      setOnClickListener { v -> onPoorGpsHelpClick(v) }
    }
  }

  fun onPoorGpsHelpClick(view: View?) {
    val builder = AlertDialog.Builder(this)
    builder
      .setTitle(getString(R.string.during_training_poor_gps))
      .setMessage(getString(R.string.poor_gps_explain))
      .setPositiveButton(
        getString(R.string.general_ok),
      ) { dialog, _ -> dialog.dismiss() }
      .setCancelable(false)
    builder.create().show()
  }

  private fun showSmartwatchBanner() {
    with(binding.specialTrainingButton) {
      visibility = View.VISIBLE
      text = getString(R.string.training_type_smartwatch)
      setOnClickListener { v -> onSmartwatchHelpClick(v) }
    }
  }

  fun onSmartwatchHelpClick(view: View?) {
    val builder = AlertDialog.Builder(this)
    builder
      .setTitle(getString(R.string.training_type_smartwatch))
      .setMessage(getString(R.string.training_type_smartwatch_help_message))
      .setPositiveButton(
        getString(R.string.general_ok),
      ) { dialog, _ -> dialog.dismiss() }
      .setCancelable(false)
    builder.create().show()
  }

  private fun setAllExpanded(expand: Boolean) {
    // Does nothing until the pager has a TrainingPagerAdapter; tabs whose fragment is absent from
    // the map are skipped.
    val adapter = binding.trainingDetailsViewPager.adapter as? TrainingPagerAdapter ?: return
    val fragmentsMap = adapter.getFragments()
    for (i in 0..<tabTitles.size) {
      val fragment: TrainingTabFragment? = fragmentsMap.get(i)
      fragment?.setExpanded(expand)
    }
  }

  /**
   * Track which detailed training analytics tab is currently being viewed
   */
  private fun trackCurrentTab() {
    // Maps the pager index to the enum entry name of the active tab set, e.g. page 1 in gaitless
    // mode gives Elevation; an index outside the set sends a null tab.
    val pageIndex = binding.trainingDetailsViewPager.currentItem
    val tab = if (gaitlessFlags.isNotEmpty()) {
      GaitlessTab.values().getOrNull(pageIndex)?.name
    } else {
      TrainingTab.values().getOrNull(pageIndex)?.name
    }
    SegmentAnalyticsScreen.TrainingDetails.trackScreen(mapOf("tab" to tab))
  }

  // Shows the premium button for users without premium and removes it once they have it.
  private fun togglePremiumBanner() {
    // For premium users an existing button is unmounted, removed and hidden, then all tabs are
    // expanded; with no button mounted nothing happens.
    if (UserAccount.hasPremium()) {
      if (premiumView != null) {
        premiumView?.unmountReactApplication()
        binding.premiumButtonFrame.removeView(premiumView)
        binding.premiumButtonFrame.visibility = View.GONE
        premiumView = null
        setAllExpanded(expand = true)
      }

      return
    }

    // Already showing, so repeated resumes do not stack a second button.
    if (premiumView != null) return

    val view = ReactRootView(this)
    binding.premiumButtonFrame.visibility = View.VISIBLE
    binding.premiumButtonFrame.addView(view)
    val initialProps = Bundle()
    initialProps.apply {
      putString("title", getString(R.string.detailed_training_premium))
      putBoolean("asBanner", true)
      putString("subscriptionReason", SubscriptionReason.Details.id)
    }

    view.startReactApplication(
      App.getInstance().reactNativeHost.reactInstanceManager,
      "PremiumButton",
      initialProps,
    )
    premiumView = view
    // Tabs stay collapsed while the button is shown and are expanded again once it is removed.
    setAllExpanded(expand = false)
  }

  /**
   * Receives the answer to the request sent by sendFetchRequest
   */
  private inner class ResponseReceiver : BroadcastReceiver() {
    override fun onReceive(
      context: Context?,
      intent: Intent?,
    ) {
      if (intent == null) return

      // Only answers to the latest request are handled
      if (intent.getStringExtra("requestId") != requestId) return

      // Runs for every matching answer before the premium check, so non-premium users under the
      // flag still get refreshed rows.
      refreshExpandedRows()

      // Under the repackaging flag, non-premium users get no special-training banner.
      if (FeatureFlag.PREMIUM_REPACKAGING.enabled() && !UserAccount.hasPremium()) {
        return
      }

      when {
        // The first true flag wins: poor GPS over driving over smartwatch; with none set the
        // button keeps its earlier state.
        intent.getBooleanExtra("isBadGPS", false) -> showPoorGpsBanner()
        intent.getBooleanExtra("isDrivingTraining", false) -> showDrivingTrainingBanner()
        intent.getBooleanExtra("isWatchTraining", false) -> showSmartwatchBanner()
      }
    }

    /**
     * Marks a refresh as pending on the adapter, then collapses every loaded
     * tab fragment that is expanded and expands the others.
     * Fragments that are not loaded are skipped.
     */
    private fun refreshExpandedRows() {
      val adapter = binding.trainingDetailsViewPager.adapter as? TrainingPagerAdapter ?: return
      val fragmentsMap = adapter.getFragments()
      adapter.setRefreshPending(value = true)
      for (i in 0..<tabTitles.size) {
        val fragment: TrainingTabFragment? = fragmentsMap.get(i)
        if (fragment == null) continue
        if (fragment.isExpanded()) {
          fragment.collapse()
        } else {
          fragment.animateExpanded(value = true)
        }
      }
    }
  }

  companion object {
    /**
     * Action string shared by the receiver's filter and the sender of the answer; both must match
     * it exactly.
     */
    const val MY_MESSAGE = "TrainingDetailsActivity\$ResponseReceiver.MyMessage"
  }
}
