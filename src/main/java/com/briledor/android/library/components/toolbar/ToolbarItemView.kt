/*
 * A single toolbar button made of an icon and a label, configured by assigning an Item. The setter
 * stores the item and calls bindItem, which copies the item's id, listener, enabled state,
 * padding, text, colors and icon onto the views. Clicks go to the current listener along with the
 * current item. In portrait the label stays hidden unless the item asks for it, and a long press
 * brings up its text instead.
 */
package com.briledor.android.library.components.toolbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.android.library.common.R
import app.ui.ext.getString
import app.ui.ext.hide
import app.ui.ext.isPortrait
import app.ui.ext.setPadding
import app.ui.ext.show

class ToolbarItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Any assignment, even of the same value, rebinds the views. Assigning null changes nothing on
     * screen, so the last binding stays visible.
     */
    var item: Item? = null
        set(value) {
            field = value
            bindItem()
        }

    /**
     * bindItem overwrites this with item.listener, so a listener set directly is replaced the next
     * time an item is assigned.
     */
    var listener: ItemListener? = null

    init {
        View.inflate(context, R.layout.common_view_toolbar_item, this)
        background = ContextCompat.getDrawable(context, R.drawable.selectable_item_background_circle)
        context.resources.getDimensionPixelSize(R.dimen.default_padding_x0_375).let {
            setPadding(start = it, end = it)
        }
        // Reads listener and item when the click happens. If either is null, the click is dropped.
        setOnClickListener {
            val listener = this@ToolbarItemView.listener ?: return@setOnClickListener
            val item = this@ToolbarItemView.item ?: return@setOnClickListener
            listener.onItemClick(this, item)
        }
        // In portrait, a long press passes the label's current text to show and consumes the
        // event. Otherwise it returns false, so the press is not consumed.
        setOnLongClickListener {
            if (isPortrait()) {
                show(context, findViewById<TextView>(R.id.labelToolbarItemTextView)?.text.toString())
                true
            } else false
        }
    }

    /**
     * Does nothing while item is null. Optional fields that are null, such as label color, icon,
     * tint, padding or maxLines, are skipped and keep whatever the view already had.
     */
    fun bindItem() {
        val item = this.item
        if (item != null) {
            id = item.id
            listener = item.listener

            val iconImageView = findViewById<ImageView>(R.id.iconToolbarItemImageView)
            iconImageView.isEnabled = item.isEnabled
            val labelTextView = findViewById<TextView>(R.id.labelToolbarItemTextView)
            labelTextView.isEnabled = item.isEnabled
            // Also enables or disables the container, which holds the click listeners, not only
            // the child views.
            setEnabled(item.isEnabled)
            item.paddingStart?.let { setPadding(start = it) }
            item.paddingEnd?.let { setPadding(end = it) }

            // label takes precedence over labelRes. When both are null the text is set to "".
            labelTextView.text = item.label ?: item.labelRes.let {
                if (it != null) getString(context, it) else ""
            }
            item.labelColorRes?.let {
                labelTextView.setTextColor(ContextCompat.getColor(context, it))
            }
            item.iconRes?.let {
                // The tint is applied only when an icon resource is present.
                item.iconTintRes?.let { iconImageView.setColorFilter(ContextCompat.getColor(context, it)) }
                iconImageView.setImageResource(it)
            }

            // In portrait, both null and false hide the label and only true shows it. Outside
            // portrait the label is always shown.
            if (isPortrait() && item.isLabelVisibleInPortrait != true) {
                labelTextView?.hide()
            } else {
                labelTextView?.show()
            }

            item.maxLines?.let {
                labelTextView.maxLines = it
            }
        }
    }

    /**
     * Immutable description of one toolbar item. Its id becomes the view id that removeEndMenuItem
     * matches on.
     */
    data class Item(
        @IdRes val id: Int,
        val label: String? = null,
        @StringRes val labelRes: Int? = null,
        @ColorRes val labelColorRes: Int? = null,
        @DrawableRes val iconRes: Int? = null,
        @ColorRes val iconTintRes: Int? = null,
        val listener: ItemListener? = null,
        val isEnabled: Boolean = true,
        val paddingStart: Int? = null,
        val paddingEnd: Int? = null,
        val maxLines: Int? = null,
        val isLabelVisibleInPortrait: Boolean? = null,
    )

    /**
     * Called from the click listener with this view and the item bound to it.
     */
    interface ItemListener {
        fun onItemClick(view: ToolbarItemView, item: Item)
    }
}
