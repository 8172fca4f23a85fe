/*
 * Shows a home screen whose pager pages each mount a React Native application picked by SocialTab,
 * under a toolbar that opens friend and notification screens and shows a badge with the unseen
 * notification count. The pager and the tab strip are linked both ways: TabSelectionListener moves
 * the pager, and PageChangeSyncCallback selects the matching tab. The view binding exists only
 * between onCreateView and onDestroyView, so public entry points check it for null first. When the
 * view is created, a coroutine sets challengeTabPending if expired challenges exist; the next
 * selection of the challenges tab clears the flag and runs showMissedAchievements. Pager
 * positions, arguments and analytics all use SocialTab ordinals, so they depend on the enum order
 * FEED, CHALLENGES, GROUPS.
 */
package app.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.material.tabs.TabLayout

import horse.schvung.equilab.R
import horse.schvung.equilab.duringTraining.ChallengeProgressManager
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsEvent
import horse.schvung.equilab.network.segmentAnalytics.SegmentAnalyticsScreen
import horse.schvung.equilab.ReactCommunicator
import horse.schvung.equilab.reactActivities.CelebrationActivity
import horse.schvung.equilab.reactActivities.FindFriendsActivity
import horse.schvung.equilab.reactActivities.FriendsListActivity
import horse.schvung.equilab.reactActivities.NotificationActivity
import horse.schvung.equilab.tabs.TabActivity

import app.lannetro.AppPrefs
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import app.lannetro.MockSettings
import app.notify.UnseenCountProvider

import kotlinx.coroutines.launch

import app.ui.binding.SocialTabFragmentBinding

class SocialFeedFragment : Fragment() {
    /**
     * Both lateinit fields are assigned in onAttach, so reading them before the fragment is
     * attached throws.
     */
    private lateinit var reactInstanceManager: ReactInstanceManager
    private lateinit var reactCommunicatorModule: ReactCommunicator.ReactCommunicatorModule

    // Set when missed challenge achievements exist; they are shown once the challenges tab is selected
    var challengeTabPending = false
    /**
     * Non-null only between onCreateView and onDestroyView; onDestroyView resets it so the
     * fragment does not hold views after they are destroyed.
     */
    private var binding: SocialTabFragmentBinding? = null

    /**
     * Throws a NullPointerException outside that window, so callers check binding first;
     * TabSelectionListener uses it without a check.
     */
    private val requireBinding get() = binding!!

    /**
     * Does nothing while there is no view; the enum ordinal is the pager index, so CHALLENGES
     * moves to page 1.
     */
    fun selectTab(tab: SocialTab) {
        if (binding == null) {
            return
        }
        requireBinding.socialTabViewpager.setCurrentItem(tab.ordinal)
    }

    /**
     * Maps the pager's current index back to its enum, or returns null when no view exists.
     */
    val selectedTab: SocialTab?
        get() {
            if (binding == null) {
                return null
            }
            return SocialTab.values()[requireBinding.socialTabViewpager.currentItem]
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This is the same app-wide React instance manager that each ReactTabFragment mounts its
        // root view with.
        reactInstanceManager = App.instance.reactNativeHost.reactInstanceManager
        reactCommunicatorModule =
            ReactCommunicator().ReactCommunicatorModule(ReactApplicationContext(context))

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreate(savedInstanceState)
        binding = SocialTabFragmentBinding.inflate(layoutInflater)
        // The result arrives asynchronously, so a challenges selection made before the load
        // finishes still sees false and shows nothing.
        lifecycleScope.launch {
            challengeTabPending =
                ChallengeProgressManager.loadExpiredChallenges().isNotEmpty()
        }
        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Runs when a hidden fragment is shown again; it resets the status bar and re-tracks the
     * current tab's screen, and the cast requires the host to be a TabActivity.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden && binding != null) {
            (activity as TabActivity).setStatusBarStyle(inverse = false)
            trackTabScreen(requireBinding.socialTabViewpager.currentItem)
        }
    }

    override fun onResume() {
        // The bubble appears only when the mock setting does not force it and the user has not
        // seen it; tapping it hides it, records that it was seen and switches to the challenges
        // tab.
        if (MockSettings.shouldShowChatBubble.not() && AppPrefs.hasSeenChallengeChatBubble.not() && binding != null) {
            context?.let {
                requireBinding.textBubble.background =
                    ContextCompat.getDrawable(it, R.drawable.onboarding_bubble_top_middle)
            }
            requireBinding.challengeChatBubble.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    visibility = View.GONE
                    AppPrefs.hasSeenChallengeChatBubble = true
                    selectTab(SocialTab.CHALLENGES)
                }
            }
        }

        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // PageChangeSyncCallback uses getTabAt, which returns null for a position with no tab, and
        // its safe call skips such positions.
        val newTabLayout = requireBinding.socialTabLayout
        newTabLayout.addTab(newTabLayout.newTab().apply {
            text = getString(R.string.general_group)
        })
        val newTabPager = requireBinding.socialTabViewpager

        val adapter = FeedPagerAdapter(this)
        newTabPager.adapter = adapter

        // Both listeners are registered before the start tab is selected below, so that selection
        // goes through them.
        newTabLayout.addOnTabSelectedListener(TabSelectionListener(newTabPager, this))
        newTabPager.registerOnPageChangeCallback(PageChangeSyncCallback(newTabLayout))

        // Configure the tab that is shown first
        val tabIntent = arguments?.getInt("intent_chosen_social_tab") ?: 0
        selectTab(SocialTab.values()[tabIntent])

        val toolbar = requireBinding.socialFeedToolbar
        toolbar.title = getString(R.string.general_home)
        toolbar.inflateMenu(R.menu.menu_social_feed)

        val notificationMenuItem = toolbar.menu.findItem(R.id.menu_notification)
        // Forced visible here whatever the menu resource declares.
        notificationMenuItem.isVisible = true

        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_find_friends -> {
                    startActivity(Intent(context, FriendsListActivity::class.java))
                }
                R.id.menu_add_friends_from_feed -> {
                    SegmentAnalyticsEvent.FindFriendsStarted.trackEvent()
                    startActivity(Intent(context, FindFriendsActivity::class.java))
                }
                R.id.menu_notification -> {
                    startActivity(Intent(context, NotificationActivity::class.java))
                }
            }
            // Returning false reports the click as not consumed.
            false
        }

        // An item with an action view gets its clicks on that view rather than through the menu
        // listener, so the notification screen is opened here too.
        val notificationView = notificationMenuItem.actionView
        notificationView?.setOnClickListener {
            startActivity(Intent(context, NotificationActivity::class.java))
        }

        // The first callback value is the unseen count; a count of 0 or less hides the badge,
        // while 3 shows "3".
        UnseenCountProvider().fetchUnseenCounts { unseen, _ ->
            val badge: TextView? = toolbar.menu.findItem(R.id.menu_notification).actionView
                ?.findViewById(R.id.badge_number)
            if (unseen > 0) {
                badge?.visibility = View.VISIBLE
                badge?.text = unseen.toString()
            } else {
                badge?.visibility = View.GONE
            }
        }
    }

    /**
     * Returns quietly if there is no host activity or no current user. An empty list is logged as
     * a non-fatal, since the caller only runs this after the flag was set.
     */
    private suspend fun showMissedAchievements() {
        val currentActivity = activity ?: return
        val userId = AppUtils.currentUserId ?: return
        val expiredChallenges = ChallengeProgressManager.loadExpiredChallenges()
        if (expiredChallenges.isEmpty()) {
            CrashReporter.recordNonFatal(
                Throwable("Attempted to show celebration screen for missed achievements without any achievements")
            )
            return
        }

        // Each challenge is saved as a goal achievement, its celebration is dismissed so it is not
        // offered again, and a ChallengeFinished event is tracked with initial_goal_achieved set
        // to false.
        expiredChallenges.forEach { challenge ->
            ChallengeProgressManager.saveChallengeGoalAchievement(
                challenge,
                userId,
                challenge.didStartBeforeOctober2023
            )
            ChallengeProgressManager.dismissChallengeCelebration(challenge.id)
            SegmentAnalyticsEvent.ChallengeFinished.trackEvent(
                mapOf(
                    "initial_goal_achieved" to false,
                    "goal" to challenge.goal,
                    "highest_achieved_milestone" to ChallengeProgressManager.findAchievedMilestone(
                        challenge
                    ),
                    "challenge_id" to challenge.id,
                    "type" to challenge.type,
                )
            )
        }
        // All expired challenges go to a single celebration screen.
        currentActivity.startActivity(CelebrationActivity.createIntent(currentActivity, expiredChallenges))
    }

    /**
     * The index must be a valid SocialTab ordinal, or the array lookup throws.
     */
    fun trackTabScreen(selectedTabIndex: Int) {
        val tab = SocialTab.values()[selectedTabIndex]
        tab.segmentScreen().trackScreen()
    }

    class FeedPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * One page for each SocialTab value.
         */
        override fun getItemCount() = SocialTab.values().count()

        override fun createFragment(position: Int): Fragment =
            ReactTabFragment().apply {
                // ReactTabFragment reads the ordinal back from "tabId" with fromOrdinal.
                arguments = bundleOf("tabId" to SocialTab.values()[position].ordinal)
            }
    }

    class ReactTabFragment : Fragment() {
        lateinit var socialTab: SocialTab
        lateinit var rootView: ReactRootView

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View {
            // A missing bundle falls back to 0, which is FEED.
            val tabIndex = arguments?.getInt("tabId") ?: 0
            socialTab = SocialTab.fromOrdinal(tabIndex)

            // The grey background shows while the React content loads.
            rootView = ReactRootView(activity).apply {
                setBackgroundResource(R.color.background_react_grey)
            }
            // The tab decides which registered React component is mounted and which initial props
            // it gets.
            rootView.startReactApplication(
                App.instance.reactNativeHost.reactInstanceManager,
                socialTab.moduleName(),
                socialTab.getProps()
            )
            return rootView
        }

        /**
         * Unmounts in onDestroyView, pairing with the mount in onCreateView.
         */
        override fun onDestroyView() {
            // Unmounting before super.onDestroyView releases the React root while the view still
            // exists.
            rootView.unmountReactApplication()
            super.onDestroyView()
        }
    }

    /**
     * Syncs from pager to tabs: when the pager page changes, the tab at the same position is
     * selected. Selecting a tab that is already selected goes to onTabReselected, which does
     * nothing, so the two listeners do not loop.
     */
    class PageChangeSyncCallback(private val tabLayout: TabLayout) :
        ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            val tab: TabLayout.Tab? = tabLayout.getTabAt(position)
            tab?.select()
        }
    }

    class TabSelectionListener(
        private val viewPager: ViewPager2,
        private val fragment: SocialFeedFragment,
    ) :
        TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            if (tab != null) {
                // The tab position must be a valid SocialTab ordinal.
                val social = SocialTab.values()[tab.position]

                viewPager.setCurrentItem(tab.position)
                // The flag is cleared before the coroutine starts, so selecting the tab again
                // cannot show the achievements twice.
                if (fragment.challengeTabPending && social == SocialTab.CHALLENGES) {
                    fragment.challengeTabPending = false
                    fragment.lifecycleScope.launch {
                        fragment.showMissedAchievements()
                    }
                }
                // Reaching the challenges tab by any route counts as having seen the chat bubble.
                if (social == SocialTab.CHALLENGES) {
                    AppPrefs.let {
                        if (it.hasSeenChallengeChatBubble.not() && MockSettings.shouldShowChatBubble
                                .not()
                        ) {
                            it.hasSeenChallengeChatBubble = true
                            fragment.requireBinding.challengeChatBubble.visibility = View.GONE
                        }
                    }
                }
                fragment.trackTabScreen(tab.position)
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {}

        override fun onTabReselected(tab: TabLayout.Tab?) {}
    }

    companion object {
        /**
         * Stores the start tab's ordinal under the key that onViewCreated reads.
         */
        fun newInstance(startTab: SocialTab): SocialFeedFragment {
            val fragment = SocialFeedFragment().apply {
                arguments = bundleOf("intent_chosen_social_tab" to startTab.ordinal)
            }
            return fragment
        }
    }

    enum class SocialTab {
        FEED,
        CHALLENGES,
        GROUPS;

        companion object {
            /**
             * first throws NoSuchElementException for an index with no matching entry, such as 3.
             */
            fun fromOrdinal(index: Int) = values().first { it.ordinal == index }
        }

        /**
         * Every tab gets the current user id, which may be null. FEED adds isSocialFeed,
         * CHALLENGES adds resetChallengeAbility from MockSettings, and GROUPS adds nothing.
         */
        fun getProps(): Bundle {
            val read = Bundle()
            read.putString("userId", AppUtils.currentUserId)

            when (this) {
                FEED -> {
                    read.putBoolean("isSocialFeed", true)
                }
                CHALLENGES -> {
                    read.putBoolean("resetChallengeAbility", MockSettings.resetChallengeButton)
                }
                GROUPS -> {}
            }

            return read
        }

        /**
         * These strings select the React component that ReactTabFragment starts, so each must
         * match a name registered on the React side.
         */
        fun moduleName(): String {
            return when (this) {
                FEED -> "SocialFeed"
                CHALLENGES -> "Challenges"
                GROUPS -> "Groups"
            }
        }

        fun segmentScreen(): SegmentAnalyticsScreen {
            return when (this) {
                FEED -> SegmentAnalyticsScreen.SocialFeed
                CHALLENGES -> SegmentAnalyticsScreen.Challenges
                GROUPS -> SegmentAnalyticsScreen.Groups
            }
        }
    }
}
