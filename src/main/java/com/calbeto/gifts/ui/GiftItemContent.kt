/*
 * Draws one grid cell as a gift card, reading basket quantity and affordability from app state and
 * wiring card taps to remembered action objects.
 */
package com.calbeto.gifts.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calbeto.gifts.AppState
import com.calbeto.gifts.Gift

internal class GiftItemContent(
    private val items: List<Any?>,
    private val app: AppState,
    private val total: Long,
    private val detailState: MutableState<Gift?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Every item at a grid index must be a Gift, or the cast throws.
        val gift = items[index] as Gift
        // A gift not in the basket shows quantity 0, and one priced exactly at total, such as 500
        // against 500, still counts as affordable.
        GiftCard(
            gift = gift,
            qty = app.basket[gift.id] ?: 0,
            affordable = gift.priceP <= total,
            onOpen = remember(gift) { ShowGiftDetailAction(gift, detailState) },
            onAdd = remember(app, gift) { AddToBasketAction(app, gift) },
            onRemove = remember(app, gift) { RemoveFromBasketAction(app, gift) },
        )
    }
}
