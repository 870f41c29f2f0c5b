/*
 * Caps the measured height by rewriting the height spec before ScrollView measures; setMaxHeight
 * stores the pixel cap and requests a new layout.
 */
package com.briledor.android.library.ui.dialog

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import kotlin.math.min

/**
 * ScrollView that never grows taller than the height given to setMaxHeight (0 means no cap).
 */
class ScrollViewMaxHeight @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    private var maxHeightPx = 0

    fun setMaxHeight(maxHeight: Int) {
        maxHeightPx = maxHeight
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (maxHeightPx > 0) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            heightSpec = if (mode == MeasureSpec.UNSPECIFIED) {
                // An unbounded parent becomes AT_MOST the cap, so short content stays short.
                MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST)
            } else {
                // Bounded specs keep their mode and take the smaller size: 800 against a 500 cap
                // gives 500.
                MeasureSpec.makeMeasureSpec(min(MeasureSpec.getSize(heightMeasureSpec), maxHeightPx), mode)
            }
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
