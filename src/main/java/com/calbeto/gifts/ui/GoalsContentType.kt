/*
 * Maps a list index to the content type of the goal at that index.
 */
package com.calbeto.gifts.ui

import com.calbeto.gifts.Goal

internal class GoalsContentType(
    private val contentType: (Goal) -> Any?,
    private val items: List<Goal>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
