/*
 * Acts as a two-Int callback that shows or hides a number badge inside the action view of the
 * toolbar's notification menu item, based on the first count.
 */
package horse.schvung.equilab.social

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import horse.schvung.equilab.R

// Shows the notification count as a badge on the toolbar's notification item, or hides it.
class ToolbarBadgeUpdater(private val toolbar: Toolbar?) : (Int, Int) -> Unit {
    override fun invoke(newNotificationCount: Int, channelNewNotificationCount: Int) {
        // A null toolbar makes every call do nothing.
        if (toolbar != null) {
            // A count of 3 shows the badge with the text "3", while 0 or any negative count hides
            // it.
            if (newNotificationCount > 0) {
                toolbar.menu.findItem(R.id.menu_notification).actionView.findViewById<View>(R.id.badge_number).visibility = View.VISIBLE

                (toolbar.menu.findItem(R.id.menu_notification)
                    .actionView.findViewById<View>(R.id.badge_number) as TextView).text =
                    newNotificationCount.toString()
            } else {
                // GONE rather than INVISIBLE, so the hidden badge takes no layout space.
                toolbar.menu.findItem(R.id.menu_notification)
                    .actionView.findViewById<View>(R.id.badge_number).visibility = View.GONE
            }
        }
    }
}
