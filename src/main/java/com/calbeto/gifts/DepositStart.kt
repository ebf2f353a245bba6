/*
 * Groups the order, key, amounts, currency, shop name and prefill details for starting one
 * deposit.
 */
package com.calbeto.gifts

data class DepositStart(
    val ref: String,
    val orderId: String,
    val keyId: String,
    val amountP: Long,
    val bonusP: Long,
    val bonusPercent: Double,
    val currency: String,
    val shopName: String,
    val prefillName: String,
    val prefillContact: String,
)
