/*
 * Both actions default to doing nothing. The rows read the fields only when tapped, so an onShare
 * or onRemove call made after the view exists still takes effect.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import horse.schvung.equilab.R

/**
 * A share row and a remove row; each runs the action that the caller set with onShare or onRemove.
 */
class ActionsBottomSheet : BottomSheetDialogFragment() {
    private var shareAction: () -> Unit = {}
    private var removeAction: () -> Unit = {}

    fun onShare(action: () -> Unit) {
        shareAction = action
    }

    fun onRemove(action: () -> Unit) {
        removeAction = action
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            // These are wrapped in lambdas rather than passing shareAction itself, so each tap
            // calls whatever the field holds at that moment.
            addView(row(R.string.general_share) { shareAction() })
            addView(row(R.string.general_remove) { removeAction() })
        }

    private fun LinearLayout.row(@StringRes text: Int, action: () -> Unit) = TextView(context).apply {
        setText(text)
        // 16 dp is converted to pixels with the screen density, e.g. 40 pixels at density 2.5.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setOnClickListener { action() }
    }
}
