package com.calbeto.gifts

import org.json.JSONObject

/** One wallet-ledger movement. */
data class LedgerEntry(
    val id: Long,
    val type: String,
    val label: String,
    val note: String,
    val bucket: String,          // "cash" — own money
    val amountP: Long,
    val balanceP: Long,
    val createdAt: String,
) {
    /** True for entries in the customer's own-money ("cash") bucket. */
    val isOwnMoney: Boolean get() = bucket == "cash"

    companion object {
        /**
         * Maps the snake_case JSON keys onto fields; createdAt is kept as the raw string, so no
         * date parsing or validation happens here.
         */
        fun from(o: JSONObject) = LedgerEntry(
            id = o.lng("id"), type = o.str("type"), label = o.str("label"), note = o.str("note"),
            bucket = o.str("bucket"), amountP = o.lng("amount_p"), balanceP = o.lng("balance_p"),
            createdAt = o.str("created_at"),
        )
    }
}
