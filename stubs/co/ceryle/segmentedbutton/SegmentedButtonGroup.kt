// Stand-in for the SegmentedButton library's SegmentedButtonGroup (co.ceryle.segmentedbutton, published on
// JitPack only, not served): a row of the child views the layout gives it, one of them selected; a click selects
// the clicked child and tells the listener its position.
package co.ceryle.segmentedbutton

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class SegmentedButtonGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    fun interface OnClickedButtonListener {
        fun onClickedButton(position: Int)
    }

    private var listener: OnClickedButtonListener? = null

    /** The selected child; setting it selects that child without telling the listener. */
    var position = 0
        set(value) {
            field = value
            for (i in 0 until childCount) getChildAt(i).isSelected = i == value
        }

    init {
        orientation = HORIZONTAL
    }

    fun setOnClickedButtonListener(listener: OnClickedButtonListener?) { this.listener = listener }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.isSelected = indexOfChild(child) == position
        child.setOnClickListener {
            position = indexOfChild(child)
            listener?.onClickedButton(position)
        }
    }
}
