/*
 * Linear layout manager that reports it supports no predictive item animations.
 */
package com.briledor.android.library.components.recycler_view

import androidx.recyclerview.widget.LinearLayoutManager

class NpaLinearLayoutManager : LinearLayoutManager(null) {
    override fun supportsPredictiveItemAnimations() = false
}
