package app.util

import android.content.Context
import kotlin.math.roundToInt

object DensityUtils {

    /**
     * Converts dp to whole pixels for the context's display density, rounded.
     */
    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density).roundToInt()
}
