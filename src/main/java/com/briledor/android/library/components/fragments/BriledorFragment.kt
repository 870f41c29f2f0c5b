package com.briledor.android.library.components.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Fragment whose view is inflated from the layout named by getFragmentConfig.
 */
abstract class BriledorFragment : Fragment() {

    class Config(@LayoutRes val layoutResId: Int)

    /**
     * The inflated root when it is a ViewGroup; null before the view is created and after it is
     * destroyed.
     */
    var rootLayout: ViewGroup? = null
        private set

    abstract fun getFragmentConfig(): Config

    /**
     * Called when the screen has gone idle (nothing pending). The idle state replaces the last
     * one-off command, so that it is not delivered again; there is nothing to show by default.
     */
    open fun onIdle() {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(getFragmentConfig().layoutResId, container, false)
        rootLayout = view as? ViewGroup
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rootLayout = null
    }
}
