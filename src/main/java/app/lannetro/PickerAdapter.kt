/*
 * Binds PickerItem rows for a spinner-style picker and uses one layout for both the closed view
 * and the drop-down list. Both view methods reuse a recycled row when one is given and then call
 * bindView. bindView fills in the text, loads or hides the image, shows a help button that opens
 * an AlertDialog, and shows a check mark on the row whose id equals selectedValue.
 */
package app.lannetro

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import horse.schvung.equilab.R
import horse.schvung.equilab.network.ImageRetriever

class PickerAdapter(private val selectedValue: String?,
					context: Context,
					private val layoutResId: Int,
					private val items: MutableList<PickerItem>,
					@param:DrawableRes @field:DrawableRes
					private val placeholderIcon: Int?,
) : ArrayAdapter<PickerItem>(
	context, layoutResId, items
) {

	private val imageRetriever = ImageRetriever()

	/**
	 * Appends to the list the adapter was built on, then refreshes the rows on screen.
	 */
	override fun addAll(collection: Collection<PickerItem>) {
		items.addAll(collection)
		notifyDataSetChanged()
	}

	override fun getItem(position: Int): PickerItem {
		return items[position]
	}

	override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
		val returnView = inflateIfNeeded(convertView, parent, layoutResId)

		val item = getItem(position)
		return bindView(item, returnView)
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		val returnView = inflateIfNeeded(convertView, parent, layoutResId)

		val item = getItem(position)
		return bindView(item, returnView)
	}

	/**
	 * Reuses convertView when there is one, so the row can still show an earlier item's state
	 * until bindView resets it.
	 */
	private fun inflateIfNeeded(convertView: View?, parent: ViewGroup, @LayoutRes layoutResId: Int): View {
		val context = parent.context
		return convertView ?: LayoutInflater.from(context).inflate(layoutResId, parent, false)
	}

	/**
	 * layoutResId must contain picker_item_text, picker_item_image, help_dialog and checkMark,
	 * because each is looked up by id here.
	 */
	private fun bindView(item: PickerItem, view: View): View {
		view.findViewById<TextView>(R.id.picker_item_text).text = item.text

		if (item.image != null) {
			val uri = Uri.parse(item.image)
			view.findViewById<ImageView>(R.id.picker_item_image).visibility = View.VISIBLE
			imageRetriever.loadImage(uri, view.findViewById(R.id.picker_item_image), view.context, R.drawable.ic_rider_profile)
		} else {
			// With no image, the placeholder is loaded with a null URI if one is given; with no
			// placeholder, the image view is hidden.
			if (placeholderIcon != null) {
				imageRetriever.loadImage(null, view.findViewById(R.id.picker_item_image), view.context, placeholderIcon)
			} else {
				view.findViewById<ImageView>(R.id.picker_item_image).visibility = View.GONE
			}
		}
		// The button needs both a title and a description, and either one alone hides it. The
		// click listener is replaced on each bind, so a recycled row opens the current item's
		// text.
		if (item.helpDialogDescription != null && item.helpDialogTitle != null) {
			view.findViewById<ImageView>(R.id.help_dialog).apply {
				this.visibility = View.VISIBLE
				this.setOnClickListener {
					val builder = AlertDialog.Builder(this.context)
					builder.setTitle(item.helpDialogTitle)
					builder.setMessage(item.helpDialogDescription)

					builder.setPositiveButton(R.string.general_ok) { dialog, _ ->
						dialog.dismiss()
					}

					builder.create().show()
				}
			}
		} else {
			view.findViewById<ImageView>(R.id.help_dialog).visibility = View.GONE
		}
		// A null selectedValue marks only an item whose id is also null.
		view.findViewById<ImageView>(R.id.checkMark).visibility = if (selectedValue == item.id) View.VISIBLE else View.GONE


		return view
	}

}
