package com.briledor.android.library.components.menu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.android.library.common.R
import app.ui.ext.isPortrait
import app.util.AppLog

class BriledorMenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The default value does not go through the setter, so nothing is inflated and no background
     * is set until layout is assigned.
     */
    var layout: Layout = Layout.Orientation
        set(value) {
            field = value
            AppLog.log("BriledorMenuView", "layoutRes=$field")
            // Inflation appends to the existing children, so each assignment adds another copy of
            // the menu layout.
            // Orientation has no layout of its own: it takes the horizontal one in portrait and
            // the vertical one otherwise.
            val layoutRes = field.layoutRes
                ?: (if (resources.configuration.isPortrait) Layout.Horizontal else Layout.Vertical).layoutRes!!
            View.inflate(context, layoutRes, this)
            setBackgroundColor(ContextCompat.getColor(context, R.color.darkPrimaryColor))
        }

    enum class Layout(@LayoutRes val layoutRes: Int?) {
        Horizontal(R.layout.common_view_briledor_menu_horizontal),
        Vertical(R.layout.common_view_briledor_menu_vertical),
        Orientation(null),
    }
}
