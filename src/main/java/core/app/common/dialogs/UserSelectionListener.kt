package core.app.common.dialogs

import app.lannetro.AppUtils
import app.lannetro.PickerItem
import horse.schvung.equilab.models.UserProfile
import horse.schvung.equilab.network.DataCache

/**
 * Turns the row picked in the user picker into a profile for onSelected. The first and last word
 * of the row text become the names; the current user's row reads "me", so their names come from
 * the cache.
 */
class UserSelectionListener(private val onSelected: (UserProfile?) -> Unit) {
    fun onUserSelected(item: PickerItem) {
        val isCurrentUser = AppUtils.getCurrentUserId() == item.id
        val name = item.text.split(' ')
        val user = UserProfile()
        user.id = item.id
        user.picture = item.image
        user.firstName = if (isCurrentUser) DataCache.instance.userData?.firstName else name.first()
        user.lastName = if (isCurrentUser) DataCache.instance.userData?.lastName else name.last()
        onSelected(user)
    }
}
