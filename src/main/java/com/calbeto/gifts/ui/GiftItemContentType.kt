/*
 * Maps a grid index to its item's content type through the given function.
 */
package com.calbeto.gifts.ui

internal class GiftItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
