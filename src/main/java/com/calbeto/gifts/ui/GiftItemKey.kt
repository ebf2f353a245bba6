/*
 * Maps a grid index to its item's key through the given function.
 */
package com.calbeto.gifts.ui

internal class GiftItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
