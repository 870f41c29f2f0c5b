package com.briledor.android.library.components.grid

import android.content.Context
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.ui.ext.isPortrait
import app.util.PlatformCheck

// One column on tablets or in portrait, two columns otherwise
class BasicStaggeredGridLayoutManager(
    context: Context
) : StaggeredGridLayoutManager(
    if (PlatformCheck.isTablet(context) || context.resources.configuration.isPortrait) {
        /**
         * The span count is read once when the manager is built, so rotating needs a new manager
         * to change columns.
         */
        1
    } else {
        2
    },
    StaggeredGridLayoutManager.VERTICAL
)
