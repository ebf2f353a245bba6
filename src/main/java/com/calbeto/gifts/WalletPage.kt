/*
 * Bundles one wallet page: a summary, its ledger entries and a more flag.
 */
package com.calbeto.gifts

data class WalletPage(val summary: Summary, val ledger: List<LedgerEntry>, val more: Boolean)
