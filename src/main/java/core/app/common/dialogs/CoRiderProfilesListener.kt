package core.app.common.dialogs

import android.app.Activity
import app.lannetro.AppUtils
import app.lannetro.PickerAdapter
import app.lannetro.PickerItem
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import horse.schvung.equilab.models.PublicUserData

/**
 * Adds the profiles that ride a horse to an open user picker. The signed-in user is skipped,
 * since the picker already lists them as "me".
 */
class CoRiderProfilesListener(
    private val activity: Activity,
    private val adapter: PickerAdapter
) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(result: QuerySnapshot) {
        val items = result.documents.mapNotNull { document ->
            val user = document.toObject(PublicUserData::class.java)
            if (user == null || document.id == AppUtils.getCurrentUserId()) null
            else PickerItem(document.id, user.picture, "${user.firstName} ${user.lastName ?: ""}")
        }
        activity.runOnUiThread { adapter.addAll(items) }
    }
}
