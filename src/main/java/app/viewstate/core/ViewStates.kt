package app.viewstate.core

import android.view.View
import androidx.fragment.app.Fragment
import java.util.WeakHashMap

/**
 * Registered StateConfigs, by fragment. Showing a state makes its view VISIBLE and the other
 * state views GONE. Used from the main thread.
 */
object ViewStates {

    // Weak keys so a fragment that never unregisters is not kept alive.
    private val configs = WeakHashMap<Fragment, StateConfig>()

    /**
     * Replaces any earlier config of the same fragment and shows its initial state.
     */
    fun register(config: StateConfig) {
        configs[config.fragment] = config
        show(config.fragment, config.initialState)
    }

    fun unregister(fragment: Fragment) {
        configs.remove(fragment)
    }

    /**
     * A null or unknown code, an unregistered fragment or one without a view changes nothing.
     */
    fun show(fragment: Fragment, code: Int?) {
        val config = configs[fragment] ?: return
        val viewId = code?.let { config.viewIdOf(it) } ?: return
        val root = fragment.view ?: return
        config.viewIds.forEach { id ->
            root.findViewById<View>(id)?.visibility = if (id == viewId) View.VISIBLE else View.GONE
        }
    }
}
