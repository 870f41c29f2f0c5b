/*
 * Without a context, a fragment counts as a phone and not as a tablet.
 */
package app.ui.ext

import androidx.fragment.app.Fragment

val Fragment.isPhone: Boolean get() = context?.isPhone ?: true

val Fragment.isTablet: Boolean get() = context?.isTablet ?: false
