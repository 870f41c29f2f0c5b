/*
 * A blank view that takes the full width it is offered and exactly the height of the system status
 * bar.
 */
package com.briledor.android.library.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.util.DensityUtils

class FakeStatusBarView @JvmOverloads constructor(
    context: Context,
    attrs:AttributeSet? = null,
    defStyleAttr:Int=0
): View(context, attrs, defStyleAttr){

    private val statusBarHeight:Int get(){
        val result:Int
        // Falls back to 5dp when the system dimension is not available
        val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        } else {
            result = DensityUtils.dpToPx(context, 5)
        }
        return result
    }

    /**
     * Width uses the offered size whatever the spec mode, and the parent's height spec is ignored.
     * The height is looked up again on every measure.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height=statusBarHeight
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, height)
    }
}
