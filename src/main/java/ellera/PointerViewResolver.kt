/*
 * Adapts React Native views to a generic pointer-events resolver. It maps each view's
 * pointer-events mode to the resolver's enum, reports clipping, and finds the child at a z-index
 * position.
 */
package ellera

import android.view.View
import android.view.ViewGroup
import com.facebook.react.uimanager.PointerEvents
import com.facebook.react.uimanager.ReactPointerEventsView
import com.facebook.react.views.view.ReactViewGroup
import viewconfig.PointerEventsResolver
import viewconfig.ViewPointerEvents

class PointerViewResolver : PointerEventsResolver {
  override fun getPointerEventsTarget(view: View): ViewPointerEvents {
    val pointerEvents = if (view is ReactPointerEventsView) view.pointerEvents else PointerEvents.AUTO
    // A disabled view is never a target itself: AUTO becomes BOX_NONE so children can still be
    // hit, BOX_ONLY becomes NONE, and other modes pass through.
    if (!view.isEnabled) {
      when (pointerEvents) {
        PointerEvents.AUTO -> return ViewPointerEvents.BOX_NONE
        PointerEvents.BOX_ONLY -> return ViewPointerEvents.NONE
        else -> {}
      }
    }
    return when (pointerEvents) {
      PointerEvents.BOX_ONLY -> ViewPointerEvents.BOX_ONLY
      PointerEvents.BOX_NONE -> ViewPointerEvents.BOX_NONE
      PointerEvents.NONE -> ViewPointerEvents.NONE
      PointerEvents.AUTO -> ViewPointerEvents.AUTO
    }
  }

  override fun clipsChildren(view: ViewGroup): Boolean {
    if (view.clipChildren)
      return true

    // Overflow "hidden" on a React view group clips like clipChildren.
    return view is ReactViewGroup && "hidden" == (view as ReactViewGroup).overflow
  }

  override fun getChildAtZIndex(parent: ViewGroup, zIndex: Int): View =
    when (parent) {
      is ReactViewGroup -> parent.getChildAt(parent.getZIndexMappedChildIndex(zIndex))
      else -> parent.getChildAt(zIndex)
    }

}
