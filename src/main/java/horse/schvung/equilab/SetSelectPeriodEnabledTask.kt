/*
 * Runnable that passes the enabled flag to setNextEnabled on an activity, which must be a
 * SelectPeriodActivity.
 */
package horse.schvung.equilab

import android.app.Activity
import horse.schvung.equilab.reactActivities.SelectPeriodActivity

class SetSelectPeriodEnabledTask(private val activity: Activity, private val enabled: Boolean) :
    Runnable {
    override fun run() {
        (activity as SelectPeriodActivity).setNextEnabled(enabled)
    }
}
