/*
 * Base activity that shows a subclass's content inside a shared base layout and, on tablets, keeps
 * the window immersive except while the soft keyboard is up. onCreate must inflate the base layout
 * first, because every setContentView override here puts views into baseMainContainerFrameLayout.
 * onResume settles the system UI flags and then registers for keyboard callbacks, and onPause
 * unregisters them. adjustForKeyboard gives the container a fixed height that ends above the
 * keyboard, and restoreLayout constrains it back to the dock fragment.
 */
package app.device.info

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentContainerView
import app.R
import app.ui.base.BaseActivity
import app.ui.ext.hide
import app.ui.ext.isTablet

abstract class DeviceInfoActivity : BaseActivity(), BaseActivity.KeyboardLayoutListener {

    /**
     * Hides both the status and navigation bars; with the sticky flag, a swipe shows them only for
     * a moment. Does nothing on phones.
     */
    private fun enterImmersiveMode() {
        if (this.isTablet) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    /**
     * Drops the hide-navigation flags, so the navigation bar comes back while the status bar stays
     * hidden.
     */
    private fun exitImmersiveMode() {
        if (this.isTablet) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    override fun finish() {
        super.finish()
        // Zero animation resources turn off the closing transition.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calls super because the overrides below add into the container frame, which exists only
        // once this layout is inflated.
        super.setContentView(R.layout.doc_tablet_activity_base)

        if (this.isTablet) {
            enterImmersiveMode()
        } else {
            // On phones the dock fragment is hidden with the default GONE, so it takes no space.
            findViewById<FragmentContainerView>(R.id.baseDockFragment).hide()
        }
    }


    override fun onPause() {
        unregisterKeyboardListener(keyboardListener = this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Sets the flags for whatever keyboard state exists at resume, before any keyboard
        // callback arrives.
        updateSystemUiForKeyboard()
        registerKeyboardListener(keyboardListener = this)
    }

    protected fun updateSystemUiForKeyboard() {
        if (!isTablet) return
        val rootView = window.decorView.findViewById<View>(android.R.id.content)
        val r = Rect()
        rootView.getWindowVisibleDisplayFrame(r)
        val screenHeight = rootView.rootView.height

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        val keypadHeight = screenHeight - r.bottom
        // Example: a root height of 2000 with visible bottom 1400 gives 600, which is above 300,
        // so the keyboard counts as shown. A bottom of 1900, such as a 100 px navigation bar,
        // gives 100 and stays immersive.
        if (keypadHeight > screenHeight * 0.15) {
            exitImmersiveMode()
        }
        else {
            enterImmersiveMode()
        }
    }

    override fun adjustForKeyboard() {
        val rootView = window.decorView.findViewById<View>(android.R.id.content)
        val r = Rect()
        rootView.getWindowVisibleDisplayFrame(r)
        val screenHeight = rootView.rootView.height

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        val keypadHeight = screenHeight - r.bottom
        // This always equals r.bottom.
        val visibleHeight = screenHeight - keypadHeight

        val containerFrameLayout =
            findViewById<FrameLayout>(R.id.baseMainContainerFrameLayout)

        val fmLayoutParams = (containerFrameLayout.layoutParams as ConstraintLayout.LayoutParams).apply {
            height = visibleHeight
            // Without this, the bottom constraint to the dock would still pin the frame, and the
            // fixed height would not take effect.
            bottomToTop = ConstraintLayout.LayoutParams.UNSET
        }

        findViewById<FrameLayout>(R.id.baseMainContainerFrameLayout).apply {
            layoutParams = fmLayoutParams
        }

        exitImmersiveMode()
    }

    override fun setContentView(viewResId: Int) {
        // Passing the container as root attaches the inflated layout to it.
        View.inflate(
            this,
            viewResId,
            findViewById<FrameLayout>(R.id.baseMainContainerFrameLayout)
        )
    }

    override fun restoreLayout() {
        val fmLayoutParams = (findViewById<FrameLayout>(R.id.baseMainContainerFrameLayout).layoutParams as ConstraintLayout.LayoutParams).apply {
            // Height 0 means match constraint, so the frame stretches down to the top of the dock
            // again.
            height = 0
            bottomToTop = R.id.baseDockFragment
        }

        findViewById<FrameLayout>(R.id.baseMainContainerFrameLayout).apply {
            layoutParams = fmLayoutParams
        }

        enterImmersiveMode()
    }

    override fun setContentView(view: View) {
        findViewById<FrameLayout>(R.id.baseMainContainerFrameLayout).addView(view)
    }


    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        findViewById<FrameLayout>(R.id.baseMainContainerFrameLayout).addView(view, params)
    }
}
