/*
 * Shows one DockAction as a dock tile with its title, its icon and a background, and reports taps
 * on the tile. Assigning dockAction or rounded reruns updateAppearance, which recolours the title
 * and icon and picks one of four background drawables from the selected flag and the rounded flag.
 * The rounded assignment in init runs the first appearance pass right after inflation, so the tile
 * gets its unselected background before any action is bound. Taps reach the listener only while
 * dockAction is non-null.
 */
package com.briledor.android.module.docktablet.actions

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.shared.android.module.dock.R
import app.ui.ext.hide
import app.ui.ext.hideIfPortrait
import app.ui.ext.setPadding
import app.ui.ext.show
import com.briledor.android.module.docktablet.dockactions.DockAction

class ActionDockItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr)
{
    interface OnActionClickListener
    {
        fun onActionClick(dockItemView: ActionDockItemView, dockAction: DockAction)
    }

    /**
     * Colour used for the title text and as the tint of a selected icon that has no icon of its
     * own for the selected state.
     */
    private val selectedTextColor: Int

    private val normalTextColor: Int

    var rounded: Boolean = false
        set(value)
        {
            field = value
            updateAppearance()
        }

    var listener: OnActionClickListener? = null

    /**
     * Assigning null resets only the background to the white variant; the title and icon keep
     * whatever the last non-null action set.
     */
    var dockAction: DockAction? = null
        set(value)
        {
            field = value
            updateAppearance()
        }

    init
    {
        this.selectedTextColor = ContextCompat.getColor(context, R.color.actionsDockSelectedTextAndTint)
        this.normalTextColor = ContextCompat.getColor(context, R.color.actionsDockNormalTextAndTint)

        View.inflate(context, R.layout.dock_tablet_item_action, this)

        // This goes through the setter, unlike the property initializer, so it triggers the first
        // updateAppearance call.
        this.rounded = false

        val verticalPadding = context.resources.getDimensionPixelSize(R.dimen.default_padding_x0_25)
        this.setPadding(top = verticalPadding, bottom = verticalPadding)

        val textView = findViewById<TextView>(R.id.dockItemActionTextView)

        textView.hideIfPortrait()

        setOnClickListener()
        {
            dockAction?.let()
            {
                listener?.onActionClick(this, it)
            }
        }
    }

    fun hideNotificationBadge()
    {
        val notificationBadgeDockItemActionView = findViewById<View>(R.id.notificationBadgeDockItemActionView)
        notificationBadgeDockItemActionView.hide()
    }

    fun setNotificationBadgeBackground(resId: Int)
    {
        val notificationBadgeDockItemActionView = findViewById<View>(R.id.notificationBadgeDockItemActionView)
        notificationBadgeDockItemActionView.show()

        // Assigning a drawable resource id replaces any previous badge background; the badge is
        // made visible first so the new background shows.
        findViewById<View>(R.id.notificationBadgeDockItemActionView)?.let()
        {
            it.background = ContextCompat.getDrawable(context, resId)
        }
    }

    private fun updateAppearance()
    {
        val dockAction = dockAction

        dockAction?.let()
        {
            val textView = findViewById<TextView>(R.id.dockItemActionTextView)

            textView.text = it.title

            if (it.selected)
            {
                textView.setTextColor(selectedTextColor)

                // A selected action with its own selected icon shows that icon untinted; otherwise
                // the normal icon is tinted with the selected colour.
                findViewById<ImageView>(R.id.dockItemActionImageView)?.let()
                { imageView ->
                    it.selectedIconRes?.let()
                    { selectedIconRes ->
                        imageView.setImageResource(selectedIconRes)

                        imageView.colorFilter = null
                    }
                    ?: run()
                    {
                        imageView.setImageResource(it.iconRes)

                        imageView.setColorFilter(selectedTextColor)
                    }
                }
            }
            else
            {
                textView.setTextColor(normalTextColor)

                findViewById<ImageView>(R.id.dockItemActionImageView)?.let()
                { imageView ->
                    imageView.setImageResource(it.iconRes)

                    imageView.setColorFilter(normalTextColor)
                }
            }
        }

        // The background is picked from two flags. For example, selected and rounded gives the
        // round orange drawable, while unselected and not rounded gives the rectangular white one.
        // A null action counts as unselected.
        val resId = if (dockAction?.selected == true)
        {
            if (rounded) R.drawable.bg_main_home_dock_item_round_orange_end_selectable
            else R.drawable.bg_main_home_dock_item_rec_orange_end_selectable
        }
        else
        {
            if (rounded) R.drawable.bg_main_home_dock_item_round_white_end_selectable
            else R.drawable.bg_main_home_dock_item_rec_white_end_selectable
        }

        background = ContextCompat.getDrawable(context, resId)
    }
}
