/*
 * Renders the goals-list row at a given index: it fetches that goal, builds its add, basket and
 * remove callbacks, and passes them to GoalCard.
 */
package com.calbeto.gifts.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calbeto.gifts.AppState
import com.calbeto.gifts.Goal

internal class GoalsItemContent(
    private val items: List<Goal>,
    private val app: AppState,
    private val removing: MutableState<Goal?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val g = items[index]
        // Stable per-row click lambdas keep GoalCard's reference identity across re-emits.
        val open = remember(app, g) { OpenAddMoney(app, g) }
        val basket = remember(app, g) { GoalsBasketAction(app, g) }
        // Keyed on the goal alone, because the action only writes the shared removing state, which
        // this row never reads.
        val remove = remember(g) { GoalsRemoveAction(g, removing) }
        GoalCard(goal = g, onAdd = open, onOrder = basket, onRemove = remove)
    }
}
