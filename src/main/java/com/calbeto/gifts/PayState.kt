package com.calbeto.gifts

/** Where the checkout screen is, in the pay-and-confirm journey. */
sealed class PayState {
    object Idle : PayState()
    object Starting : PayState()
    object InCheckout : PayState()
    object Confirming : PayState()
    /**
     * totalP is stored as passed and never recomputed from amountP plus bonusP.
     */
    data class Done(val amountP: Long, val bonusP: Long, val totalP: Long) : PayState()
    data class Problem(val message: String, val canCheckStatus: Boolean) : PayState()
}
