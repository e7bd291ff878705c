/*
 * Stores the owner as the view's tag under SavedStateIds.viewTreeOwner, and null clears it.
 */
package savedstate

import android.view.View

fun View.setViewTreeOwner(owner: SavedStateOwner?) {
    setTag(SavedStateIds.viewTreeOwner, owner)
}
