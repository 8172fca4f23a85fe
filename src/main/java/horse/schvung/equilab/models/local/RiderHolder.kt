/*
 * Binds one rider row in a RecyclerView list. The constructor looks up the name, admin icon,
 * profile image and overflow button views, hides the overflow button and makes the whole row
 * handle its own clicks. A tap opens a profile screen, and riderID decides which one. setImage
 * loads a circle-cropped thumbnail from Firebase Storage under userprofile/<riderID>/thumb with
 * Glide. riderID is read when each call happens, so callers must set it before setImage runs or
 * the row is tapped.
 */
package horse.schvung.equilab.models.local

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.HandleGlideCache
import horse.schvung.equilab.social.UserProfileActivity
import horse.schvung.equilab.social.UserProfileReactActivity

class RiderHolder(mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {

    val nameOfRider: TextView = mView.findViewById(R.id.list_name)
    val adminCrown: ImageView = mView.findViewById(R.id.list_admin_icon)
    private val userProfileImage: ImageView = mView.findViewById(R.id.list_profile_icon)
    private val overflowMenu: ImageButton = mView.findViewById(R.id.list_overflow_menu)
    /**
     * Read both on click and in setImage; left null, the click opens UserProfileActivity and
     * setImage gives Glide a null model.
     */
    var riderID : String? = null
    /**
     * Taken from the row view at construction and used only to start the profile activities.
     */
    private val context: Context = mView.context

    init {
        // Hidden for every row built by this holder, so the overflow menu is never offered from
        // this list.
        overflowMenu.visibility = View.GONE
        mView.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // With an id, the intent comes from UserProfileReactActivity.createIntent; without one, a
        // plain UserProfileActivity intent is built.
        val intent = if (riderID != null) {
            UserProfileReactActivity.createIntent(context, riderID!!)
        } else {
            Intent(context, UserProfileActivity::class.java)
        }
        // Added to both intents, so in the fallback case the extra is present but null.
        intent.putExtra("userID", riderID)
        context.startActivity(intent)
    }

    fun setImage() {
        val storage: FirebaseStorage = FirebaseStorage.getInstance()
        // The bucket root comes from the bucket_ref string resource, resolved through the App
        // instance rather than the row's context.
        val storageRef: StorageReference = storage.getReferenceFromUrl(App.getInstance().getString(R.string.bucket_ref))
        // For example, riderID "abc" gives userprofile/abc, and the thumb child below it is what
        // gets loaded.
        val fileRef: StorageReference? = riderID?.let { storageRef.child("userprofile").child(it) }
        val options = RequestOptions().circleCrop()
        // The same thumb reference that is loaded below is passed with the circle-crop options to
        // HandleGlideCache.withSignature, and the placeholder drawable is added to the returned
        // options.
        val placeholderOptions = HandleGlideCache.withSignature(fileRef?.child("thumb"), options)
            .placeholder(R.drawable.ic_rider_profile)
        // Glide is bound to the application context, so the request is tied to the app's lifecycle
        // rather than to the hosting screen.
        Glide.with(App.getInstance())
            .load(fileRef?.child("thumb"))
            .apply(placeholderOptions)
            .into(userProfileImage)
    }

}
