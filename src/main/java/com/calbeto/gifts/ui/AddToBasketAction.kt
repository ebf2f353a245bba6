/*
 * Adds its gift to the app basket when invoked, as a reusable zero-argument callback.
 */
package com.calbeto.gifts.ui

import com.calbeto.gifts.AppState
import com.calbeto.gifts.Gift

internal class AddToBasketAction(
    private val app: AppState,
    private val gift: Gift,
) : () -> Unit {
    override fun invoke() {
        app.addToBasket(gift)
    }
}
