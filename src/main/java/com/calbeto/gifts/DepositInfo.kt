/*
 * Holds one deposit's state; isPaid is true only for the exact status "paid".
 */
package com.calbeto.gifts

data class DepositInfo(
    val ref: String,
    val status: String,
    val amountP: Long,
    val bonusP: Long,
    val bonusPercent: Double,
    val goalId: Long,
) {
    val isPaid: Boolean get() = status == "paid"
}
