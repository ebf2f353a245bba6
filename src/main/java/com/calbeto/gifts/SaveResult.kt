/*
 * Carries the credited and bonus amounts from saving an invoice, plus the updated summary.
 */
package com.calbeto.gifts

data class SaveResult(val creditedP: Long, val bonusP: Long, val summary: Summary)
