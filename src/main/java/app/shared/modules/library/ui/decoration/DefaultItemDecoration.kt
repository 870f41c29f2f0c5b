package app.shared.modules.library.ui.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.util.DensityUtils

/**
 * Leaves the same small gap (4dp) on every side of each item.
 */
class DefaultItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val offset = DensityUtils.dpToPx(view.context, OFFSET_DP)
        outRect.set(offset, offset, offset, offset)
    }

    private companion object {
        const val OFFSET_DP = 4
    }
}
