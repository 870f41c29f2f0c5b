package app.shared.modules.library.ui.model.base

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.ui.model.ListItem
import briledor.ui.model.base.BaseModelView

/**
 * A header row followed by one row per model. Views come from their (Context) constructor, get
 * their listener and are bound with bindModel.
 *
 * ITEM, CONFIG and HOLDER are the row, holder config and holder classes. The adapter builds plain
 * ModelItem and ModelHolder.Config itself, and HOLDER through its (BaseModelView) constructor.
 */
class ModelAdapter<
    MODEL : ListItem,
    LISTENER : BaseModelView.Listener,
    VIEW : BaseModelView<MODEL, LISTENER>,
    HEADER_MODEL : ListItem,
    HEADER_LISTENER : BaseModelView.Listener,
    HEADER_VIEW : BaseModelView<HEADER_MODEL, HEADER_LISTENER>,
    ITEM : ModelItem,
    CONFIG : ModelHolder.Config,
    HOLDER : ModelHolder>(
    itemViewClass: Class<VIEW>,
    headerViewClass: Class<HEADER_VIEW>,
    private val holderClass: Class<HOLDER>,
    private val itemListener: LISTENER,
    private val headerListener: HEADER_LISTENER
) : RecyclerView.Adapter<HOLDER>() {

    companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_ITEM = 1
    }

    private val config = ModelHolder.Config(
        mapOf(VIEW_TYPE_HEADER to headerViewClass, VIEW_TYPE_ITEM to itemViewClass)
    )

    private val rows = ArrayList<ModelItem>()

    /**
     * Replaces every row and redraws the whole list, even when the items are the same.
     */
    fun setItems(items: List<MODEL>, header: HEADER_MODEL) {
        rows.clear()
        rows.add(ModelItem(VIEW_TYPE_HEADER, header))
        items.mapTo(rows) { ModelItem(VIEW_TYPE_ITEM, it) }
        notifyDataSetChanged()
    }

    /**
     * Replaces the row of the same app and redraws only that row; unknown items are ignored.
     */
    fun updateItem(item: MODEL) {
        val position = rows.indexOfFirst { it.viewType == VIEW_TYPE_ITEM && item.isSameApp(it.model) }
        if (position < 0) return
        rows[position] = ModelItem(VIEW_TYPE_ITEM, item)
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HOLDER {
        val view = config.createView(parent.context, viewType)
        // The header spans every column of a staggered grid; set before the first layout reads it.
        if (viewType == VIEW_TYPE_HEADER && (parent as? RecyclerView)?.layoutManager is StaggeredGridLayoutManager) {
            view.layoutParams = StaggeredGridLayoutManager.LayoutParams(
                view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            ).apply { isFullSpan = true }
        }
        return holderClass.getConstructor(BaseModelView::class.java).newInstance(view)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: HOLDER, position: Int) {
        val row = rows[position]
        if (row.viewType == VIEW_TYPE_HEADER) {
            (holder.view as HEADER_VIEW).apply {
                listener = headerListener
                bindModel(row.model as HEADER_MODEL)
            }
        } else {
            (holder.view as VIEW).apply {
                listener = itemListener
                bindModel(row.model as MODEL)
            }
        }
    }
}
