/*
 * One referral history row with its note, amountP and createdAt text.
 */
package com.calbeto.gifts

data class ReferralEntry(val note: String, val amountP: Long, val createdAt: String)
