/*
 * Writes its gift into the shared detail state when invoked, replacing any gift already held
 * there.
 */
package com.calbeto.gifts.ui

import androidx.compose.runtime.MutableState
import com.calbeto.gifts.Gift

internal class ShowGiftDetailAction(
    private val gift: Gift,
    private val detailState: MutableState<Gift?>,
) : () -> Unit {
    override fun invoke() {
        detailState.value = gift
    }
}
