/*
 * Functions that take the context as an argument and delegate to the Context extensions; dimen
 * returns whole pixels.
 */
package app.ui.ext

import android.content.Context
import androidx.annotation.DimenRes
import androidx.annotation.StringRes

fun getDimen(context: Context, @DimenRes id: Int): Int = context.dimen(id)

fun getString(context: Context, @StringRes id: Int, vararg formatArgs: Any): String =
    context.string(id, *formatArgs)
