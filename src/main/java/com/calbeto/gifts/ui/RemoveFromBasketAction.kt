/*
 * Removes its gift from the app basket when invoked, as a zero-argument callback.
 */
package com.calbeto.gifts.ui

import com.calbeto.gifts.AppState
import com.calbeto.gifts.Gift

internal class RemoveFromBasketAction(
    private val app: AppState,
    private val gift: Gift,
) : () -> Unit {
    override fun invoke() {
        app.removeFromBasket(gift)
    }
}
