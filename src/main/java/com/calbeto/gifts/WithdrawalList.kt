/*
 * Pairs a wallet summary with its list of withdrawals.
 */
package com.calbeto.gifts

data class WithdrawalList(val summary: Summary, val withdrawals: List<Withdrawal>)
