// Stand-in for Braze's UI helpers (com.braze, not served): a URI's query parameters as a map, and taking a view
// off its parent.
package com.braze.ui.support

import android.net.Uri
import android.view.View
import android.view.ViewGroup

object UriUtils {
    /** The first value of each query parameter. */
    fun Uri.getQueryParameters(): Map<String, String> =
        queryParameterNames.associateWith { getQueryParameter(it) ?: "" }
}

object ViewUtils {
    @JvmStatic fun removeViewFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }
}

fun View?.removeViewFromParent() = ViewUtils.removeViewFromParent(this)
