package horse.schvung.equilab

import android.app.Activity
import android.view.View
import horse.schvung.equilab.reactActivities.CalendarAddItem

class SetAddButtonEnabledTask(private val activity: Activity, private val enabled: Boolean) :
    Runnable {
    /**
     * Changes views, so run it on the main thread; throws unless activity is a CalendarAddItem.
     */
    override fun run() {
        (activity as CalendarAddItem).run {
            if (enabled) {
                addButton?.visibility = View.VISIBLE
                addButton?.isEnabled = true
            } else {
                // INVISIBLE keeps the button's layout space.
                addButton?.visibility = View.INVISIBLE
                addButton?.isEnabled = false
            }
        }
    }
}
