/*
 * Shows a confirmation dialog with a toolbar title, a scrollable message and up to three buttons,
 * on a full-screen window whose content is centred. The companion `create` inflates the layout,
 * sizes margins, padding and the scroll height, then calls `setup` to fill the views. It installs
 * a listener that dismisses the dialog and shows it, so callers get back a dialog that is already
 * visible. `setup` must run after `setContentView`, because every view it uses is looked up by id
 * from that layout. Button taps go through `onClick`, which maps each button id to a standard
 * `DialogInterface` button constant for the current `clickListener`.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.R
import app.ui.ext.getDimen
import app.ui.ext.hide
import app.ui.ext.isTablet
import app.ui.ext.setPadding
import app.ui.ext.show
import app.util.DensityUtils
import app.util.PlatformCheck
import app.util.ScreenUtils
import com.briledor.android.library.components.toolbar.BriledorToolbarView
import com.briledor.android.library.ui.dialog.ScrollViewMaxHeight

/**
 * Acts as its own click listener for all three buttons, so every tap is sent to `onClick`.
 */
class ConfirmDialog(context: Context, themeResId: Int) : Dialog(context, themeResId),
    View.OnClickListener {

    /**
     * Receives the translated button taps; while it is null, taps do nothing.
     */
    private var clickListener: DialogInterface.OnClickListener? = null

    fun setClickListener(clickListener: DialogInterface.OnClickListener?) {
        this.clickListener = clickListener
    }

    /**
     * Views left without text by `bindText` become GONE, so passing no yes, no or other text drops
     * that button from the layout. Gravity applies to the message only, and the progress bar is
     * shown when `showProgress` is true but is never hidden here.
     */
    fun setup(title: String? = null,
              titleRes: Int? = null,
              content: String? = null,
              contentRes: Int? = null,
              yesText: String? = null,
              yesTextRes: Int? = null,
              yesIcon: Int? = null,
              noText: String? = null,
              noTextRes: Int? = null,
              noIcon: Int? = null,
              otherText: String? = null,
              otherTextRes: Int? = null,
              otherIcon: Int? = null,
              gravity:Int = Gravity.CENTER,
              showProgress:Boolean = false
    ) {
        val toolbarView = findViewById<BriledorToolbarView>(R.id.dialog2BriledorToolbarView)
        val contentView = findViewById<TextView>(R.id.contentDialog2TextView)
        val yesButton = findViewById<Button>(R.id.yesDialog2Button)
        val otherButton = findViewById<Button>(R.id.otherDialog2Button)
        val noButton = findViewById<Button>(R.id.noDialog2Button)
        val progressBar = findViewById<ProgressBar>(R.id.progressDialog2ProgressBar)

        toolbarView.setupToolbar(mode = 0)

        // A title resource wins over a title string; with neither, the toolbar is hidden.
        if (titleRes != null)
            toolbarView.setTitle(titleRes)
        else
            if (title != null)
                toolbarView.setTitle(title)
            else
                toolbarView.hide()

        contentView.bindText(content, contentRes)
        yesButton.bindText(yesText, yesTextRes)
        otherButton.bindText(otherText, otherTextRes)
        noButton.bindText(noText, noTextRes)
        contentView.setGravity(gravity)

        if (yesIcon != null)
            yesButton.setCompoundDrawablesWithIntrinsicBounds(yesIcon,0,0,0)
        if (otherIcon != null)
            otherButton.setCompoundDrawablesWithIntrinsicBounds(otherIcon,0,0,0)
        if (noIcon != null)
            noButton.setCompoundDrawablesWithIntrinsicBounds(noIcon,0,0,0)

        yesButton.setOnClickListener(this@ConfirmDialog)
        otherButton.setOnClickListener(this@ConfirmDialog)
        noButton.setOnClickListener(this@ConfirmDialog)

        // When the toolbar is hidden, its top padding is set to its bottom padding value.
        if (toolbarView.visibility != View.VISIBLE) {
            toolbarView.setPadding(top = toolbarView.paddingBottom)
        }
        if(showProgress) {
            progressBar.show()
        }
    }

    /**
     * A non-blank string wins over a resource id, and an id of zero or less is ignored. If neither
     * applies, the text already in the layout is kept, and visibility is then decided by whether
     * that text is blank.
     */
    fun TextView.bindText(text:String?,textRes:Int?) {
        if (text != null && !text.isBlank()) {
            this.text = text
        } else if (textRes != null && textRes > 0) {
            this.setText(textRes)
        }
        this.visibility = if (this.text.isBlank()) View.GONE else View.VISIBLE
    }


    override fun onClick(v: View?) {
        // Nothing is reported when no listener is set. Yes maps to BUTTON_POSITIVE, other to
        // BUTTON_NEUTRAL and no to BUTTON_NEGATIVE.
        if (clickListener != null && v != null) {

            if (v.id == R.id.yesDialog2Button) {
                clickListener?.onClick(this, DialogInterface.BUTTON_POSITIVE)
            }

            if (v.id == R.id.otherDialog2Button) {
                clickListener?.onClick(this, DialogInterface.BUTTON_NEUTRAL)
            }

            if (v.id == R.id.noDialog2Button) {
                clickListener?.onClick(this, DialogInterface.BUTTON_NEGATIVE)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the window fill the screen; the content's own layout params from `create` then
        // centre it with side margins.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Standard devices get a plain show. On other devices, the window is marked not focusable
     * while it is added and the navigation-hiding immersive flags are applied. Focus is restored
     * only afterwards, so the buttons can still take input.
     */
    override fun show() {
        if (PlatformCheck.DeviceTypeHelper.isStandardDevice(context)) {
            super.show()
            return
        }

        // Set the dialog to not focusable.
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )

        // Show the dialog with NavBar hidden.
        super.show()
        window?.decorView?.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

        // Set the dialog to focusable again.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }



    companion object Builder {

        /**
         * Gravity and progress are not passed on, so `setup` uses its defaults: centred text and
         * no progress bar.
         */
        @Suppress("unused")
        fun create(
            context: Context,
            title: String? = null,
            titleRes: Int? = null,
            content: String? = null,
            contentRes: Int? = null,
            yesText: String? = null,
            yesTextRes: Int? = null,
            yesIcon: Int? = null,
            noText: String? = null,
            noTextRes: Int? = null,
            noIcon: Int? = null,
            otherText: String? = null,
            otherTextRes: Int? = null,
            otherIcon: Int? = null
        ): ConfirmDialog {
            val confirmDialog =
                ConfirmDialog(context, R.style.BasicDialogTheme)
            confirmDialog.setContentView(R.layout.common_basic_dialog2)

            val rootView =
                confirmDialog.findViewById<ConstraintLayout>(R.id.rootDialog2ConstraintLayout)

            // Full width minus the theme margins, with wrap-content height, centred in the window.
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            params.marginStart =
                confirmDialog.context.getDimen(R.attr.basicDialogMarginStart)
            params.marginEnd =
                confirmDialog.context.getDimen(R.attr.basicDialogMarginEnd)
            params.gravity = Gravity.CENTER

            // padding for content view
            val padding = if (rootView.isTablet())
                // For example, at density 2.0 a tablet gets 40 px of padding and a phone 20 px; no
                // top padding is set here.
                DensityUtils.dpToPx(context, 20)
            else
                DensityUtils.dpToPx(context, 10)
            rootView.setPadding(left = padding, right = padding, bottom = padding)

            rootView.layoutParams = params

            val scrollViewMaxHeight = confirmDialog.findViewById<ScrollViewMaxHeight>(R.id.contentDialog2ScrollView)
            val screenSize = ScreenUtils.getScreenSize(context)
            // Caps the message area at half the screen height, for example 960 px on a 1920 px
            // tall screen, so long text scrolls instead of pushing the buttons off screen.
            scrollViewMaxHeight.setMaxHeight(screenSize.y / 2)

            confirmDialog.setup(title, titleRes, content, contentRes, yesText, yesTextRes, yesIcon,noText, noTextRes ,noIcon, otherText, otherTextRes, otherIcon)
            // Every button dismisses the dialog unless the caller replaces this listener after
            // `create` returns.
            confirmDialog.setClickListener(DismissClickListener.instance)
            confirmDialog.show()
            return confirmDialog
        }

        /**
         * Holds no state, so one shared instance serves every dialog.
         */
        class DismissClickListener : DialogInterface.OnClickListener {
            companion object {
                val instance =
                    DismissClickListener()
            }

            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        }
    }

}
