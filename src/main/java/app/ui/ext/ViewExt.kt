/*
 * View helpers for visibility, device type, orientation and partial padding changes.
 */
package app.ui.ext

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.transition.Transition
import androidx.transition.TransitionManager

/**
 * Sets visibility only when it is not already VISIBLE. It animates through the parent only if a
 * transition is given and the parent is a ViewGroup. Focus is requested even when the view was
 * already visible.
 */
fun View.show(focus: Boolean = false, container: Transition? = null) {
   if (this.visibility != View.VISIBLE) {
       val viewParent = this.parent
       container?.run {
           if (viewParent is ViewGroup) TransitionManager.beginDelayedTransition(viewParent, container)
       }
       this.visibility = View.VISIBLE
   }

    if (focus) requestFocus()
}

/**
 * Writes visibility only when it differs; the default is GONE.
 */
fun View.hide(visibility: Int = View.GONE) {
    if (this.visibility != visibility) this.visibility = visibility
}

fun View.isTablet(): Boolean {
    return context?.isTablet ?: false
}

fun View.isPortrait(): Boolean = resources.configuration.isPortrait

/**
 * Full width and content height.
 */
fun View.newLayoutParams() =
    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

fun View.setPadding(
    left: Int? = null,
    top: Int? = null,
    right: Int? = null,
    bottom: Int? = null,
    start: Int? = null,
    end: Int? = null,
) {
    // Null keeps that side's current padding; e.g. setPadding(top = 8) changes only the top.
    setPadding(
        left ?: paddingLeft,
        top ?: paddingTop,
        right ?: paddingRight,
        bottom ?: paddingBottom,
    )
    // start and end are relative sides, set after left and right so that they win.
    if (start != null || end != null) setPaddingRelative(start ?: paddingStart, paddingTop, end ?: paddingEnd, paddingBottom)
}

/**
 * In landscape the visibility is left unchanged; this never makes a view visible again.
 */
fun View.hideIfPortrait() {
    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        visibility = View.GONE
    }
}
