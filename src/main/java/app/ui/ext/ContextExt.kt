package app.ui.ext

import android.content.Context
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import app.util.PlatformCheck

/**
 * Returns whole pixels, rounded; a nonzero dimension never rounds down to zero.
 */
fun Context.dimen(@DimenRes id: Int): Int = this.resources.getDimensionPixelSize(id)

/**
 * Whole pixels of a dimension set by a theme attribute of this context's theme; 0 when the theme
 * does not set it.
 */
fun Context.getDimen(@AttrRes attrRes: Int): Int {
    val typedArray = obtainStyledAttributes(intArrayOf(attrRes))
    return try {
        typedArray.getDimensionPixelSize(0, 0)
    } finally {
        typedArray.recycle()
    }
}

val Context.isPhone: Boolean get() = PlatformCheck.isPhone(this)

val Context.isTablet: Boolean get() = PlatformCheck.isTablet(this)

/**
 * Args are spread so getString receives separate values, not one array.
 */
fun Context.string(@StringRes stringRes: Int, vararg formatArgs: Any): String {
    return getString(stringRes, *formatArgs)
}
