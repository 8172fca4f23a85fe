/*
 * Adapter that renders rows of four kinds (add-horse, user, horse, stable) in the same layout for
 * both the closed view and the drop-down list. Both view callbacks reuse or inflate a row view and
 * hand it to bindView. bindView shows either a progress bar for a loading row or the content: a
 * name, an image chosen by row type, a check mark and a premium badge.
 */
package app.lannetro

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import horse.schvung.equilab.R
import horse.schvung.equilab.network.App
import horse.schvung.equilab.network.ImageRetriever

class HorseListAdapter(context: Context, private val resource: Int, values: List<HorseListAdapterValue>) :
    ArrayAdapter<HorseListAdapter.HorseListAdapterValue>(context, resource, values) {

    /**
     * getItem reads from this list rather than from ArrayAdapter's own storage, so positions index
     * into the list given at construction.
     */
    var items = values
        private set
    /**
     * One retriever is shared by every row this adapter binds.
     */
    private val imageRetriever = ImageRetriever()

    enum class RowType {
        ADD_HORSE, USER, HORSE, STABLE
    }

    data class HorseListAdapterValue(
        val type: RowType,
        val id: String,
        val isLoading: Boolean = false,
        val picture: String? = null,
        val name: String = "",
        val marked: Boolean = false,
        var isAvailableForSelection: Boolean = true,
        var isPremiumHorse: Boolean = true,
        val data: Any? = null
    )

    override fun getItem(position: Int): HorseListAdapterValue {
        return items[position]
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = obtainView(convertView, parent, resource)
        val horseListItem = getItem(position)
        return bindView(horseListItem, view)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = obtainView(convertView, parent, resource)
        val horseListItem = getItem(position)
        return bindView(horseListItem, view)
    }

    /**
     * Looks up the row's child views on every call, so any view inflated from the layout passed to
     * the constructor can be bound.
     */
    fun bindView(item: HorseListAdapterValue, view: View): View {
        val name: TextView = view.findViewById(R.id.name_of_horse)
        val image = view.findViewById<ImageView>(R.id.imageProfile)

        val checkMark = view.findViewById<ImageView>(R.id.checkMark)
        val progressBar = view.findViewById<ProgressBar>(R.id.loading)
        val premiumBadge = view.findViewById<ImageView>(R.id.premium_badge)

        // A loading row returns early, so the check mark is not touched in this branch.
        if (item.isLoading) {
            name.visibility = View.GONE
            image.visibility = View.GONE
            premiumBadge.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            return view
        }

        // Rows are recycled, so a view last used for a loading row must have its content shown
        // again and its spinner hidden.
        name.visibility = View.VISIBLE
        image.visibility = View.VISIBLE
        progressBar.visibility = View.GONE


        when (item.type) {
            RowType.HORSE, RowType.USER -> {
                // Only HORSE and USER reach here, so else means USER: a horse row without a
                // picture gets the horse icon, a user row gets the user placeholder.
                val placeholderRes = when (item.type) {
                    RowType.HORSE -> R.drawable.ic_horse_78dp
                    else -> R.drawable.ic_user_placeholder
                }
                imageRetriever.loadImageUrl(item.picture, image, context, placeholderRes)
            }

      // Fixed drawables: the add row gets the add icon, and any other type (STABLE) gets the
      // stable marker.
      RowType.ADD_HORSE -> Glide.with(App.appContext()).load(R.drawable.ic_add_horse).into(image)
      else -> Glide.with(App.appContext()).load(R.drawable.stable_marker_new).into(image)
        }

        name.text = item.name
        checkMark.visibility = if (item.marked) View.VISIBLE else View.GONE

        // && binds tighter than ||: shown for a horse that cannot be selected, or for the add row
        // while the horse limit is reached.
        premiumBadge.visibility =
            if (item.type == RowType.HORSE && !item.isAvailableForSelection || item.type == RowType.ADD_HORSE && HorseSelector.isHorseLimitReached()) {
                View.VISIBLE
            } else {
                View.GONE
            }

        return view
    }

  /**
   * Reuses the recycled row when the list offers one; otherwise inflates a new row without
   * attaching it, since the list attaches it.
   */
  private fun obtainView(view: View?, parent: ViewGroup, resource: Int): View {
    return view ?: LayoutInflater.from(parent.context).inflate(resource, parent, false)
  }
}
