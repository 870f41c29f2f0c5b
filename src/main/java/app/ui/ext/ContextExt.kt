package app.ui.ext

import android.content.Context
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import app.util.PlatformCheck

/**
 * Returns whole pixels, rounded; a nonzero dimension never rounds down to zero.
 */
fun Context.dimen(@DimenRes id: Int): Int = this.resources.getDimensionPixelSize(id)

val Context.isPhone: Boolean get() = PlatformCheck.isPhone(this)

val Context.isTablet: Boolean get() = PlatformCheck.isTablet(this)

/**
 * Args are spread so getString receives separate values, not one array.
 */
fun Context.string(@StringRes stringRes: Int, vararg formatArgs: Any): String {
    return getString(stringRes, *formatArgs)
}
