/*
 * Loads user, horse and URL images into an ImageView through Glide, and every entry point ends in
 * loadImage. A present URI is loaded with a circular crop and the given drawable as placeholder. A
 * missing URI loads that drawable itself, without cropping.
 */
package horse.schvung.equilab.network

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import androidx.core.net.toUri
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.models.UserData

class ImageRetriever {

    fun loadHorseImage(horse: Horse?, imageView: ImageView, context: Context?) {
        horse ?: return
        loadImage(horse.picture?.toUri(), imageView, context, R.drawable.ic_horse_78dp)
    }

    fun loadImageUrl(url: String?, imageView: ImageView, context: Context, errorImage: Int) {
        val uri: Uri? = url?.toUri()
        loadImage(uri, imageView, context, errorImage)
    }

    /**
     * Returns without loading when context is null, yet the request is built with the application
     * context rather than the one passed in.
     */
    fun loadImage(uri: Uri?, imageView: ImageView, context: Context?, errorImage: Int) {
        val options = RequestOptions().placeholder(errorImage)
        context ?: return

        if (uri != null) {
            Glide.with(App.app)
                .load(uri)
                .apply(options.circleCrop())
                .into(imageView)
        } else {
            Glide.with(App.app)
                .load(errorImage)
                .apply(options)
                .into(imageView)
        }
    }

    fun loadUserImage(userData: UserData?, imageView: ImageView, context: Context?) {
        // Falls back to the cached current user when none is given, and does nothing if neither
        // exists.
        val user = userData ?: DataCache.getInstance().userData ?: return
        loadImage(user.picture?.toUri(), imageView, context, R.drawable.ic_account_circle_bg_primary)
    }
}
