/*
 * Hooks a saved-state registry into an owner's lifecycle and hands it bundles for restoring and
 * saving. performAttach requires the lifecycle to report INITIALIZED and adds a Recreator
 * observer. performRestore attaches first if that has not happened and must run before the owner
 * reaches STARTED. performSave passes the output bundle to the registry.
 */
package savedstate

import android.os.Bundle
import androidx.lifecycle.h_2
import androidx.savedstate.Recreator
import androidx.savedstate.a_2

class SavedStateController private constructor(private val owner: SavedStateOwner) {
    val registry = a_2()
    /**
     * Set by performAttach so that performRestore attaches at most once through this path.
     */
    private var restored = false

    fun performAttach() {
        val lifecycle = owner.getLifecycle()
        check(lifecycle.b() === h_2.b_2.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        lifecycle.a(Recreator(owner))
        registry.e(lifecycle)
        restored = true
    }

    fun performRestore(savedState: Bundle?) {
        // If performAttach was never called, it runs here and its INITIALIZED check applies too.
        if (!restored) {
            performAttach()
        }
        val lifecycle = owner.getLifecycle()
        check(!lifecycle.b().d(h_2.b_2.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.b()}"
        }

        registry.f(savedState)
    }

    fun performSave(outBundle: Bundle) {
        registry.g(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateOwner) = SavedStateController(owner)
    }

}
