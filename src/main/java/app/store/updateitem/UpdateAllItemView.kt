/*
 * Renders the "update all" row of the update list: a button that reports clicks to the listener
 * and that the bound model can hide. init inflates the layout and wires the click, and bindModel
 * then sets padding and button visibility from the model on every bind.
 */
package app.store.updateitem

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import app.ui.ext.newLayoutParams
import app.ui.model.ListItem
import briledor.ui.model.base.BaseModelView
import com.briledor.android.store.internal.R

class UpdateAllItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : BaseModelView<UpdateAllItemView.UpdateAllItemModel, UpdateAllItemView.UpdateAllItemListener>(context, attrs, defStyle) {

    init {
        View.inflate(context, R.layout.store_view_update_all_item, this)

        /*
         * modify layout params and add some padding
         */
        layoutParams = newLayoutParams()
        val padding = context.resources.getDimensionPixelSize(R.dimen.default_padding_x0_25)

        // Starts with the visible padding; bindModel replaces it on each bind.
        setPadding(padding, padding, padding, padding)

        /*
         * update all button listener
         */
        findViewById<Button>(R.id.labelUpdateAllItemTextView).setOnClickListener(object: OnClickListener{
            override fun onClick(v: View) {
                // Nothing happens if no listener is attached.
                listener?.onUpdateAllClicked(this@UpdateAllItemView)
            }
        })
    }

    override fun bindModel(model: UpdateAllItemModel) {
        super.bindModel(model)

        val padding: Int

        // Hidden rows get zero padding and a GONE button so they take no space in the list.
        if (model.isVisible) {
            padding = context.resources.getDimensionPixelSize(R.dimen.default_padding_x0_25)
        } else {
            padding = 0
        }

        setPadding(padding, padding, padding, padding)

        findViewById<Button>(R.id.labelUpdateAllItemTextView).visibility = if(model.isVisible) View.VISIBLE else View.GONE

    }

    class UpdateAllItemModel(val visible: Boolean) : ListItem {

        override val itemId: Long
            get() = stableId

        /**
         * Constant id, so the list treats every instance as the same row.
         */
        private val stableId = 92586L

        override fun isSameContent(item: ListItem): Boolean {
            return ListItem.defaultSameContent(this, item)
        }

        override fun isSameApp(item: ListItem): Boolean {
            return true
        }

        val isVisible: Boolean
            get() = visible
    }

    /**
     * Callback for the row's button; it receives the row view that was clicked.
     */
    interface UpdateAllItemListener : Listener {
        fun onUpdateAllClicked(view: UpdateAllItemView)
    }
}
