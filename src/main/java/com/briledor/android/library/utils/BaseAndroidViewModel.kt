/*
 * Base view model that exposes its Application and can register itself as an observer on any given
 * Lifecycle, so subclasses' lifecycle-annotated methods run on that lifecycle's events.
 */
package com.briledor.android.library.utils

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver

open class BaseAndroidViewModel(
        application: Application
) : AndroidViewModel(application), LifecycleObserver {

    fun requireApplication(): Application =
            getApplication()

    fun observeLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
    }

    fun unobserveLifecycle(lifecycle: Lifecycle) {
        lifecycle.removeObserver(this)
    }
}
