/*
 * Hands out reusable slots under the pool's lock from an array that starts empty and doubles when
 * full. Freeing a slot releases it under the lock, then resumes any waiters it returns.
 */
package app.flow

import kotlin.coroutines.resume

abstract class SlotPool<S : FlowSlot<*>> {
    var slots: Array<S?>? = null
        private set

    private var size = 0
    private var nextIndex = 0

    fun allocate(): S = synchronized(this) {
        // Create the slot array lazily and double it once every slot is taken
        val slots = when {
            this.slots == null -> createArray(2).also { this.slots = it }
            size >= this.slots!!.size -> this.slots!!.copyOf(this.slots!!.size * 2).also { this.slots = it }
            else -> this.slots!!
        }

        var index = nextIndex
        var slot: S
        // The scan starts at nextIndex and wraps to 0. With 4 slots and nextIndex 3, it tries
        // index 3 first and then index 0.
        do {
            slot = slots[index] ?: createSlot().also { slots[index] = it }
            index++
            if (index >= slots.size) index = 0
        } while (!slot.tryAllocate(this))

        nextIndex = index
        size++
        return@synchronized slot
    }

    abstract fun createSlot(): S
    abstract fun createArray(size: Int): Array<S?>

    fun free(slot: S) {
        val waiters = synchronized(this) {
            // When the last slot is freed, nextIndex goes back to 0, so the next allocation scans
            // from the start.
            size--
            if (size == 0) nextIndex = 0
            slot.release(this)
        }

        // Waiters are resumed outside the lock
        for (w in waiters) w?.resume(Unit)
    }
}
