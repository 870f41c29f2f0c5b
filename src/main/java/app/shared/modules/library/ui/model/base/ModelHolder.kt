package app.shared.modules.library.ui.model.base

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import briledor.ui.model.base.BaseModelView

/**
 * Holds one BaseModelView. ModelAdapter builds holders through this (BaseModelView) constructor,
 * so a subclass must keep it.
 */
open class ModelHolder(val view: BaseModelView<*, *>) : RecyclerView.ViewHolder(view) {

    /**
     * The view class for each view type; views are built with their (Context) constructor.
     */
    class Config(private val viewClasses: Map<Int, Class<out BaseModelView<*, *>>>) {

        fun createView(context: Context, viewType: Int): BaseModelView<*, *> {
            val viewClass = requireNotNull(viewClasses[viewType]) { "Unknown view type $viewType" }
            return viewClass.getConstructor(Context::class.java).newInstance(context)
        }
    }
}
