package app.util

import android.content.Context
import android.graphics.Point

object ScreenUtils {

    /**
     * Display size in px (x = width, y = height) for the current orientation.
     */
    fun getScreenSize(context: Context): Point {
        val metrics = context.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }
}
