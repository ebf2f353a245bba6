/*
 * Parsed like Order, except that qty defaults to 1 when the key is missing.
 */
package com.calbeto.gifts

import org.json.JSONObject

data class OrderItem(
    val name: String, val qty: Int, val unitP: Long, val totalP: Long,
) {
    companion object {
        fun from(o: JSONObject) = OrderItem(
            name = o.str("name"), qty = o.optInt("qty", 1), unitP = o.lng("unit_p"),
            totalP = o.lng("total_p"),
        )
    }
}
