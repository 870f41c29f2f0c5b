/*
 * Only ORIENTATION_PORTRAIT counts; any other orientation value reads as false.
 */
package app.ui.ext

import android.content.res.Configuration

val Configuration.isPortrait: Boolean
    get() = orientation == Configuration.ORIENTATION_PORTRAIT
