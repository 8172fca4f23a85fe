package core.app.common

import android.app.Activity
import app.lannetro.HorseListAdapter.HorseListAdapterValue
import app.lannetro.HorseListAdapter.RowType
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import horse.schvung.equilab.models.PublicUserData

/**
 * Reads the user's horses, and their stables when allowed, from their public profile and hands
 * them to the horse picker as rows that hold only an id; the picker fills in names and pictures.
 * imageTags is only held for the caller.
 */
class PublicUserDataListener(
    val imageTags: ArrayList<Any>,
    private val allowStables: Boolean,
    private val activity: Activity,
    private val horsePicker: HorsePickerCallback
) : OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot) {
        val profile = snapshot.toObject(PublicUserData::class.java) ?: return
        val rows = ArrayList<HorseListAdapterValue>()
        rows.addAll(profile.horses.keys.map { HorseListAdapterValue(RowType.HORSE, it, true) })
        if (allowStables) {
            rows.addAll(profile.stables.keys.map { HorseListAdapterValue(RowType.STABLE, it, true) })
        }
        activity.runOnUiThread { horsePicker.show(rows) }
    }
}
