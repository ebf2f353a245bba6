/*
 * Builds a pending invoice from a JSON object returned as one flat record.
 */
package com.calbeto.gifts

import org.json.JSONObject

data class PendingInvoice(
    val invoiceNo: String, val date: String,
    val giftP: Long, val extraP: Long, val extraNote: String,
    val canSave: Boolean = false, val saveBonusP: Long = 0,
) {
    companion object {
        /**
         * Maps each snake_case key to its field, such as gift_p into giftP, through the str, lng
         * and bool helpers.
         */
        fun from(o: JSONObject) = PendingInvoice(
            o.str("invoice_no"), o.str("date"),
            o.lng("gift_p"), o.lng("extra_p"), o.str("extra_note"),
            o.bool("can_save"), o.lng("save_bonus_p"),
        )
    }
}
