package com.calbeto.gifts.ui

import androidx.compose.runtime.MutableState
import com.calbeto.gifts.Goal

/** Goal card: marks the goal as the one being removed. */
internal class GoalsRemoveAction(
    private val goal: Goal,
    private val removing: MutableState<Goal?>,
) : () -> Unit {
    /**
     * Only records the pending goal; nothing is deleted here.
     */
    override fun invoke() { removing.value = goal }
}
