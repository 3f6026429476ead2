/*
 * The overridden add, add-at-index, removeAt, remove and clear call the listener with the list
 * itself after the change has been made.
 */
package net.fennora.custom.home.base

/**
 * List of widget containers of a home layout; the listener hears of every change of its size.
 */
class ContainerList<T> : ArrayList<T>() {

    private var onSizeChangeListener: ((ContainerList<T>) -> Unit)? = null

    fun setOnSizeChangeListener(listener: ((ContainerList<T>) -> Unit)?) {
        onSizeChangeListener = listener
    }

    override fun add(element: T): Boolean = super.add(element).also { notifySizeChanged() }

    override fun add(index: Int, element: T) {
        super.add(index, element)
        notifySizeChanged()
    }

    override fun removeAt(index: Int): T = super.removeAt(index).also { notifySizeChanged() }

    /**
     * remove notifies only when an element was actually removed; clear notifies even when the list
     * was already empty.
     */
    override fun remove(element: T): Boolean = super.remove(element).also { if (it) notifySizeChanged() }

    override fun clear() {
        super.clear()
        notifySizeChanged()
    }

    private fun notifySizeChanged() {
        onSizeChangeListener?.invoke(this)
    }
}
