// Stand-in for the gesture handler library's view configuration helper (package viewconfig in the
// app): the interface through which the library asks how a view takes touches, and the four
// pointer-events modes it answers with.
package viewconfig

import android.view.View
import android.view.ViewGroup

enum class ViewPointerEvents { NONE, BOX_NONE, BOX_ONLY, AUTO }

interface PointerEventsResolver {
  fun getPointerEventsTarget(view: View): ViewPointerEvents

  fun clipsChildren(view: ViewGroup): Boolean

  fun getChildAtZIndex(parent: ViewGroup, zIndex: Int): View
}
