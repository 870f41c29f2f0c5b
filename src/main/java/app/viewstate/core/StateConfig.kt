package app.viewstate.core

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

/**
 * Maps state codes to the ids of the views, inside the fragment's view, that show each state.
 * Registered with ViewStates, which shows one state's view at a time.
 */
class StateConfig private constructor(val fragment: Fragment) {

    private val states = LinkedHashMap<Int, Int>()

    var initialState: Int? = null
        private set

    /**
     * Every view id added here is hidden while another state is shown.
     */
    val viewIds: Collection<Int>
        get() = states.values

    fun addState(code: Int, @IdRes viewId: Int) {
        states[code] = viewId
    }

    fun setInitialState(code: Int) {
        initialState = code
    }

    @IdRes
    fun viewIdOf(code: Int): Int? = states[code]

    companion object {
        fun forFragment(fragment: Fragment): StateConfig = StateConfig(fragment)
    }
}
