package com.calbeto.gifts

/** A deposit with the updated summary and whether it had already been credited. */
data class DepositResult(
    val deposit: DepositInfo,
    val summary: Summary,
    val already: Boolean,
)
