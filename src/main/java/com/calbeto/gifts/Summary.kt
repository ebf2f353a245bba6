/*
 * Holds the five amounts from a reply's summary object, with EMPTY (all zero) standing in when
 * that object is absent.
 */
package com.calbeto.gifts

import org.json.JSONObject

data class Summary(
    val totalP: Long, val walletP: Long, val pendingP: Long, val cashP: Long, val giftP: Long
) {
    companion object {
        val EMPTY = Summary(0, 0, 0, 0, 0)
        fun from(o: JSONObject?): Summary {
            if (o == null) return EMPTY
            return Summary(o.lng("total_p"), o.lng("wallet_p"), o.lng("pending_p"), o.lng("cash_p"), o.lng("gift_p"))
        }
    }
}
