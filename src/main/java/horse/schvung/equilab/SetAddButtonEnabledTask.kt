/*
 * Runnable that shows and enables, or hides and disables, the next button of a CalendarAddItem
 * activity, depending on the enabled flag.
 */
package horse.schvung.equilab

import android.app.Activity
import android.view.View
import horse.schvung.equilab.reactActivities.CalendarAddItem

class SetAddButtonEnabledTask(private val activity: Activity, private val enabled: Boolean) :
    Runnable {
    override fun run() {
        (activity as CalendarAddItem).run {
            if (enabled) {
                nextButton?.visibility = View.VISIBLE
                nextButton?.isEnabled = true
            } else {
                // INVISIBLE keeps the button's space in the layout, and a null nextButton is
                // skipped.
                nextButton?.visibility = View.INVISIBLE
                nextButton?.isEnabled = false
            }
        }
    }
}
