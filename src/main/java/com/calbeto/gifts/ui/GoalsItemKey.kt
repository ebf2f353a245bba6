/*
 * Maps a list index to the key computed for the goal at that index.
 */
package com.calbeto.gifts.ui

import com.calbeto.gifts.Goal

internal class GoalsItemKey(
    private val key: (Goal) -> Any?,
    private val items: List<Goal>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
