/*
 * Ties each app tab's string tag to its bar item view id, to the container view id that hosts its
 * fragment, and to a factory for a new fragment. Every mapping is an exhaustive when, so a new
 * constant fails to compile until all three cover it.
 */
package horse.schvung.equilab.models.enums

import androidx.fragment.app.Fragment
import app.calendar.CalendarFragment
import horse.schvung.equilab.R
import app.social.SocialFeedFragment
import app.social.UserProfileFragment
import starttraining.StartTrainingFragment
import trends2.TrendsFragment

enum class TabFragment(val tag: String) {
    START("start"),
    TRENDS("trends"),
    CALENDAR("calendar"),
    PROFILE("profile"),
    /**
     * The tag is "feed", not the constant's name, so a lookup by tag has to use this string.
     */
    SOCIAL("feed");

    val barItemViewId get() =
            when (this) {
                START -> R.id.tab_start_fragment
                TRENDS -> R.id.tab_trends
                CALENDAR -> R.id.tab_calendar
                PROFILE -> R.id.tab_profile
                SOCIAL -> R.id.tab_social_feed
            }

    val containerViewId get() =
            when (this) {
                START -> R.id.start
                TRENDS -> R.id.trends
                CALENDAR -> R.id.calendar
                PROFILE -> R.id.profile
                SOCIAL -> R.id.friends
            }

    /**
     * Builds a new fragment on each call. Only SOCIAL uses socialFragmentTab; the other tabs
     * ignore it.
     */
    fun getNewFragment(socialFragmentTab: SocialFeedFragment.SocialTab): Fragment {
        return when (this) {
            START -> StartTrainingFragment()
            TRENDS -> TrendsFragment()
            CALENDAR -> CalendarFragment()
            PROFILE -> UserProfileFragment()
            SOCIAL -> SocialFeedFragment.newInstance(socialFragmentTab)
        }
    }
}
