package com.calbeto.gifts.ui

/** Content type of the item at the given index. */
class ContentTypeOfItem(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * The lambda gets the item, not its index; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
