/*
 * Forwards every argument unchanged to ToastHelper.show, with a short duration by default.
 */
package app.ui.ext

import android.content.Context
import android.widget.Toast

fun show(context: Context?, msg: String? = null, iconRes: Int? = null, duration: Int = Toast.LENGTH_SHORT) {
    app.util.ToastHelper.show(context, msg, iconRes, duration)
}
