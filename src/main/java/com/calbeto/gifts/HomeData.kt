package com.calbeto.gifts

/** One screen's worth of data for the home screen. */
data class HomeData(
    val customer: Customer,
    val summary: Summary,
    val pending: List<PendingInvoice>,
    val goals: List<Goal>,
    val recent: List<LedgerEntry>,
)
