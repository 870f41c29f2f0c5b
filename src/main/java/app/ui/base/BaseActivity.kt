package app.ui.base

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.FragmentActivity

/**
 * Base of the store's activities. Tells one KeyboardLayoutListener when the soft keyboard shows
 * or hides.
 */
abstract class BaseActivity : FragmentActivity() {

    interface KeyboardLayoutListener {
        fun adjustForKeyboard()
        fun restoreLayout()
    }

    private var keyboardListener: KeyboardLayoutListener? = null
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var observedView: View? = null

    /**
     * The keyboard state last reported. Kept across unregister/register so a keyboard that closed
     * while unregistered still gets restoreLayout on the next layout.
     */
    private var keyboardShown = false

    /**
     * Listens to layouts of the content view; replaces any listener registered before.
     */
    fun registerKeyboardListener(keyboardListener: KeyboardLayoutListener) {
        this.keyboardListener?.let { unregisterKeyboardListener(it) }
        val contentView = findViewById<View>(android.R.id.content) ?: return
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val shown = isKeyboardShown(contentView)
            // Only transitions are reported.
            if (shown != keyboardShown) {
                keyboardShown = shown
                if (shown) keyboardListener.adjustForKeyboard() else keyboardListener.restoreLayout()
            }
        }
        contentView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        this.keyboardListener = keyboardListener
        globalLayoutListener = layoutListener
        observedView = contentView
    }

    fun unregisterKeyboardListener(keyboardListener: KeyboardLayoutListener) {
        if (this.keyboardListener !== keyboardListener) return
        globalLayoutListener?.let { observedView?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        this.keyboardListener = null
        globalLayoutListener = null
        observedView = null
    }

    /**
     * Shown when the keypad (root height minus the visible frame's bottom) is over 15% of the root
     * height.
     */
    private fun isKeyboardShown(contentView: View): Boolean {
        val r = Rect()
        contentView.getWindowVisibleDisplayFrame(r)
        val screenHeight = contentView.rootView.height
        val keypadHeight = screenHeight - r.bottom
        return keypadHeight > screenHeight * 0.15
    }
}
