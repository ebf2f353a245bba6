/*
 * Closed set of navigable pages; only AddMoney carries data, goalId and amount, both defaulting to
 * zero.
 */
package com.calbeto.gifts

sealed class Page {
    object Orders : Page()
    object Basket : Page()
    data class AddMoney(val goalId: Long = 0, val amount: Long = 0) : Page()
    object Withdraw : Page()
    object Refer : Page()
}
