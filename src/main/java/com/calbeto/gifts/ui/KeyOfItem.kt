package com.calbeto.gifts.ui

/** Key of the item at the given index. */
class KeyOfItem(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The lambda gets the item, not its index; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
