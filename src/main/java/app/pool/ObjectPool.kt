/*
 * Keeps pooled objects on a stack in items: release pushes at index size and acquire pops from the
 * top, nulling the vacated slot. Once the array is full, release drops the object silently. Both
 * constructors lead to identical pop logic. The no-argument form has capacity 256.
 */
package app.pool

/**
 * Simple object pool.
 * Not thread safe!
 */
open class ObjectPool {
    @JvmField
    val mode: Int

    constructor() {
        mode = 0
        items = arrayOfNulls<Any>(256)
        size = 0
    }

    /**
     * Capacity must be at least 1; for example, max = 0 throws before the array is created.
     */
    constructor(max: Int) {
        mode = 1
        if (max <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        items = arrayOfNulls<Any>(max)
    }

    @JvmField
    val items: Array<Any?>

    private fun acquireDefault(): Any? {
        if (size > 0) {
            return items[--size].also { items[size] = null }
        }
        return null
    }

    private fun acquireSimple(): Any? {
        if (size > 0) {
            return items[--size].also { items[size] = null }
        }
        return null
    }

    @JvmField
    var size = 0

    open fun release(obj: Any?) {
        // A released null is stored like any object, so a later acquire returns it just as an
        // empty pool would.
        if (size < items.size) {
            items[size] = obj
            size++
        }
    }

    open fun releaseChecked(instance: Any): Boolean {
        // Scans every slot by identity, so a duplicate release throws instead of being pooled
        // twice.
        if (items.any { it === instance }) throw IllegalStateException("Already in the pool!")
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }

    open fun acquire(): Any? {
        return when (mode) {
            0 -> acquireDefault()
            else -> acquireSimple()
        }
    }
}
