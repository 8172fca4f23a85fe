/*
 * Shows a list of horses, each row with a round photo, a name, a formatted birth date and a
 * switch. The switch starts checked when the horse's id is among the keys of the cached user's
 * horses, and it is hidden when the signed-in user owns the horse. Taps on the switch go to the
 * optional listener together with the horse. Taps elsewhere on the row open that horse's profile,
 * using the id that binding stores in the row's tag. The cached user data is read again on every
 * bind, so each new bind reflects the current cache.
 */
package horse.schvung.equilab.social

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.joda.time.DateTime
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.lannetro.AppUtils
import app.lannetro.CrashReporter
import horse.schvung.equilab.R
import horse.schvung.equilab.models.Horse
import horse.schvung.equilab.network.DataCache
import time.Clock

internal class SelectHorsesAdapter(private val horses: List<Horse?>, private val listener: SelectHorsesActivity.HorseClickListener?) : RecyclerView.Adapter<SelectHorsesAdapter.HorseItemViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): HorseItemViewHolder {
        return HorseItemViewHolder(LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.listitem_horse_profiles, viewGroup, false))
    }

    override fun onBindViewHolder(viewHolder: HorseItemViewHolder, position: Int) {
        bindItem(viewHolder, position)
    }

    /**
     * Holders are recycled, so every bind resets the switch's checked state, its visibility and
     * both tags before applying this horse's values.
     */
    fun bindItem(holder: HorseItemViewHolder, position: Int) {

        val horseId = horses[position]?.id
        // With no cached user, or a user with no horses, this is an empty set and no switch is
        // checked.
        val myHorses = DataCache.getInstance().userData?.horses?.keys.orEmpty()

        // The row tag holds the id that onClick reads back; for a null list entry the tag is null,
        // so a row tap does nothing.
        holder.itemView.tag = horseId
        holder.checkBox.tag = horseId

        // get if some horse already chosen and set the circle green
        holder.checkBox.isChecked = false
        // The loop checks every key, so for example keys {"a","b"} and horseId "b" leave the
        // switch checked.
        for (k in myHorses)
            if (k == horseId)
                holder.checkBox.isChecked = true

        // check if the current logged in user is the owner of the horses
        // If they are the owner don't display the option to add the horse
        if (horses[position]?.ownerId == AppUtils.getCurrentUserId()) {
            holder.checkBox.visibility = View.GONE
        } else {
            holder.checkBox.visibility = View.VISIBLE
        }

        // set a tag to the icon to identify the clicked icon
        holder.checkBox.tag = horseId



        // The listener gets the switch view and the horse at this position; with no listener the
        // tap has no effect.
        holder.checkBox.setOnClickListener{listener?.onHorseClick(it, horses[position])}

        // Loading the photo, name and age happens only for a non-null entry.
        if (horses[position] != null ) {

            // The horse icon is shown while the photo loads, and the result is cropped to a
            // circle.
            val loadingGlide = RequestOptions()
                    .placeholder(holder.photoView.context.getDrawable(R.drawable.ic_horse_78dp))
                    .circleCrop()

            Glide.with(holder.photoView.context)
                    .load(horses[position]?.picture?.let { Uri.parse(it) })
                    .apply(loadingGlide)
                    .into(holder.photoView)

            val birthDate = horses[position]?.birthDate?.toDate()
            holder.nameView.text = (horses[position]?.nameOrNickname).toString()
            // A horse with no birth date gets an empty age text rather than a stale value.
            holder.ageView.text = birthDate?.let { Clock.format(DateTime(it)) } ?: ""
        }
    }

    override fun getItemCount(): Int {

        "DetailedStride 10 ${horses.size}"
        return horses.size
    }

    inner class HorseItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {

        val nameView: TextView = mView.findViewById<View>(R.id.name_of_horse) as TextView
        val ageView: TextView = mView.findViewById<View>(R.id.age_of_horse) as TextView
        val checkBox: Switch = mView.findViewById<View>(R.id.choosenHorse) as Switch
        val photoView: ImageView = mView.findViewById<View>(R.id.imageProfile) as ImageView

        init {
            mView.setOnClickListener(this)
        }

        override fun onClick(v: View) {

            // Any tag that is not a String id ends the click quietly.
            val horseId = v.tag as? String ?: return


            // A breadcrumb is logged before navigating so that crash reports show this step.
            CrashReporter.log("SelectHorsesAdapter")

            v.context.startActivity(HorseProfileActivity.createIntent(v.context, horseId, null))
        }

        override fun toString(): String {
            return super.toString() + " ''"
        }

    }
}
