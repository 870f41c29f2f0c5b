/*
 * Abstract ConstraintLayout base that stores a typed model and listener; subclasses render the
 * data by overriding `bindModel`.
 */
package briledor.ui.model.base

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.model.Model

/**
 * BaseModelView: ConstraintLayout with model and listener support
 */
@Suppress("LeakingThis")
abstract class BaseModelView<MODEL : Model, LISTENER : BaseModelView.Listener> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    interface Listener

    open var model: MODEL? = null
    open var listener: LISTENER? = null

    /**
     * Overrides should call this so `model` stays in step with what is shown.
     */
    open fun bindModel(model: MODEL) {
        this.model = model
    }


}
