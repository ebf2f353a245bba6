/*
 * Models one withdrawal record and builds it from a JSON object by mapping each snake_case key,
 * such as amount_p or payout_ref, onto its camelCase property.
 */
package com.calbeto.gifts

import org.json.JSONObject

data class Withdrawal(
    val id: Long, val amountP: Long, val method: String, val to: String,
    val status: String, val note: String, val payoutRef: String, val createdAt: String,
) {
    companion object {
        /**
         * The id and amount_p keys are read with lng; every other field, created_at included, is
         * read as text with str.
         */
        fun from(o: JSONObject) = Withdrawal(
            id = o.lng("id"), amountP = o.lng("amount_p"),
            method = o.str("method"), to = o.str("to"), status = o.str("status"),
            note = o.str("note"), payoutRef = o.str("payout_ref"),
            createdAt = o.str("created_at"),
        )
    }
}
