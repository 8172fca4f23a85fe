package horse.schvung.equilab

import android.app.Activity
import android.view.View
import horse.schvung.equilab.reactActivities.CalendarSelectDate

class SetSelectDateButtonEnabledTask(
    private val activity: Activity,
    private val enabled: Boolean,
) : Runnable {
    /**
     * Changes views, so run it on the main thread; throws unless activity is a CalendarSelectDate.
     */
    override fun run() {
        (activity as CalendarSelectDate).run {
            if (enabled) {
                selectButton?.visibility = View.VISIBLE
                selectButton?.isEnabled = true
            } else {
                // INVISIBLE keeps the button's layout space.
                selectButton?.visibility = View.INVISIBLE
                selectButton?.isEnabled = false
            }
        }
    }
}
