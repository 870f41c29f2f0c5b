/*
 * Toolbar that inflates its own layout and sends title, subtitle, background, separator and menu
 * items to views of that layout instead of Toolbar's built-in ones. Every method looks up its
 * target view by id on each call, so all of them rely on the inflation in init. The CharSequence
 * title and subtitle setters use safe calls because Toolbar's constructor invokes them before that
 * inflation. The start and end menu slots are linear containers that are filled with
 * ToolbarItemView instances built from Item data.
 */
package com.briledor.android.library.components.toolbar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import app.android.library.common.R
import app.ui.ext.hide
import app.ui.ext.show

class BriledorToolbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Toolbar(context, attrs, defStyleAttr) {

    /**
     * Runs after Toolbar's own constructor, so the layout inflated here is added as a child once
     * the superclass setup is done.
     */
    init {
        View.inflate(context, R.layout.common_view_toolbar, this)
        // Toolbar's constructor sets an XML title and subtitle before the views above exist, so
        // the setters pass over them then and they are set here.
        context.obtainStyledAttributes(attrs, R.styleable.Toolbar, defStyleAttr, 0).apply {
            getText(R.styleable.Toolbar_title)?.let { title = it }
            getText(R.styleable.Toolbar_subtitle)?.let { subtitle = it }
            // Returns the typed array to the framework's pool, so it must come after both reads.
            recycle()
        }
    }

    /**
     * Mode 0 is the dialog toolbar: no bottom separator and a transparent background. Any other
     * mode keeps the screen toolbar's separator.
     */
    fun setupToolbar(mode: Int) {
        // Mode 0 hides the separator. Any other mode, for example 2, shows it and leaves the
        // current background unchanged.
        setBottomSeparatorVisible(mode != 0)
        if (mode == 0) setBackgroundFromColor(colorInt = Color.TRANSPARENT)
    }

    fun setBottomSeparatorVisible(visible: Boolean) {
        if (visible) findViewById<View>(R.id.bottomSeparatorToolbarView).show()
        else findViewById<View>(R.id.bottomSeparatorToolbarView).hide()
    }

    /**
     * Colors the inflated root layout, not the Toolbar itself. When both are given, colorRes wins
     * over colorInt. Passing neither returns early and leaves the background as it was.
     */
    fun setBackgroundFromColor(
        @ColorRes colorRes: Int? = null,
        @ColorInt colorInt: Int? = null
    ) {
        if (colorRes == null && colorInt == null) return

        findViewById<ConstraintLayout>(R.id.rootToolbarConstraintLayout).setBackgroundColor(
            when {
                colorRes != null -> ContextCompat.getColor(context, colorRes)
                colorInt != null -> colorInt
                else -> Color.TRANSPARENT
            }
        )
    }

    /**
     * Writes to the inflated title view and, unlike the CharSequence overload, does no null check,
     * so the view must already be inflated.
     */
    override fun setTitle(resId: Int) {
        findViewById<TextView>(R.id.titleTextView).setText(resId)
    }

    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.titleTextView)?.text = title
    }

    override fun setSubtitle(resId: Int) {
        findViewById<TextView>(R.id.subtitleTextView).setText(resId)
    }

    /**
     * Null hides the subtitle with GONE. Any non-null text, even an empty one, makes it visible
     * again, for example after setContentView has hidden it.
     */
    override fun setSubtitle(subtitle: CharSequence?) {
        findViewById<TextView>(R.id.subtitleTextView)?.apply {
            visibility = if (subtitle != null) VISIBLE else GONE
            text = subtitle
        }
    }

    /**
     * Hides the title and subtitle, then makes view the only child of the content frame, filling
     * it. A later non-null setSubtitle makes the subtitle visible again, while setTitle does not
     * change visibility.
     */
    fun setContentView(view: View) {
        findViewById<TextView>(R.id.titleTextView).hide()
        findViewById<TextView>(R.id.subtitleTextView).hide()
        findViewById<FrameLayout>(R.id.contentToolbarFrameLayout).removeAllViews()
        findViewById<FrameLayout>(R.id.contentToolbarFrameLayout).addView(
            view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Each call appends a new ToolbarItemView after the existing end items and shows the
     * container. The view id is set from item.id before binding, so adding the same id twice gives
     * two views.
     */
    fun addEndMenuItem(item: ToolbarItemView.Item) {
        val view = ToolbarItemView(context).apply {
            id = item.id
            this.item = item
        }
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        findViewById<LinearLayout>(R.id.endMenuToolbarLinearLayout).addView(view, layoutParams)
        findViewById<LinearLayout>(R.id.endMenuToolbarLinearLayout).show()
    }

    /**
     * Removes only the first child whose id matches. An unknown id gives index -1, and nothing is
     * removed.
     */
    fun removeEndMenuItem(@IdRes itemId: Int) {
        val view = findViewById<LinearLayout>(R.id.endMenuToolbarLinearLayout)!!
        val index = view.children.indexOfFirst { it.id == itemId }
        if (index >= 0 && index < view.childCount) {
            view.removeViewAt(index)
        }
    }

    /**
     * Works like addEndMenuItem but for the start container: it appends a bound ToolbarItemView
     * and shows the container.
     */
    fun addStartMenuItem(item: ToolbarItemView.Item) {
        val view = ToolbarItemView(context).apply {
            id = item.id
            this.item = item
        }
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        findViewById<LinearLayout>(R.id.startMenuToolbarLinearLayout).addView(view, layoutParams)
        findViewById<LinearLayout>(R.id.startMenuToolbarLinearLayout).show()
    }
}
