package com.calbeto.gifts.ui

import com.calbeto.gifts.AppState
import com.calbeto.gifts.Goal
import com.calbeto.gifts.Page
import com.calbeto.gifts.Tab

/** Goal card: puts the goal's gift into the basket and opens it, or falls back to the gifts tab. */
internal class GoalsBasketAction(
    private val app: AppState,
    private val goal: Goal,
) : () -> Unit {
    override fun invoke() {
        val gift = app.gifts.firstOrNull { it.id == goal.giftId }
        if (gift == null) app.tab = Tab.Gifts
        else {
            // Only adds when the gift is absent, so repeated taps never raise a quantity already
            // in the basket.
            if ((app.basket[gift.id] ?: 0) == 0) app.addToBasket(gift)
            app.open(Page.Basket)
        }
    }
}
