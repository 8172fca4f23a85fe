package trainingdetails

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * One TrainingTabFragment per title. The fragments made so far are kept by position so the
 * activity can expand or collapse their rows.
 */
class TrainingPagerAdapter(
    activity: FragmentActivity,
    private val titles: List<String>,
    private val trainingId: String,
    private val gaitlessFlags: ArrayList<String>,
) : FragmentStateAdapter(activity) {
    private val fragments = HashMap<Int, TrainingTabFragment>()
    private var refreshPending = false

    fun getFragments(): Map<Int, TrainingTabFragment> = fragments

    /**
     * Once the training's details have arrived, tabs made later start with their rows expanded.
     */
    fun setRefreshPending(value: Boolean) {
        refreshPending = value
    }

    override fun getItemCount(): Int = titles.size

    override fun createFragment(position: Int): Fragment {
        val tab = if (gaitlessFlags.isNotEmpty()) GaitlessTab.values()[position].name else TrainingTab.values()[position].name
        val fragment = TrainingTabFragment.newInstance(trainingId, tab, gaitlessFlags, refreshPending)
        fragments[position] = fragment
        return fragment
    }
}
