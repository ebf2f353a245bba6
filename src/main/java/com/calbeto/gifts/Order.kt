/*
 * Builds an Order from JSON through from. Missing or null fields become 0 or "", and items skips
 * non-object entries. A missing items array gives an empty list.
 */
package com.calbeto.gifts

import org.json.JSONObject

data class Order(
    val id: Long, val orderNo: String, val status: String, val totalP: Long,
    val address: String, val createdAt: String, val items: List<OrderItem>,
) {
    companion object {
        fun from(o: JSONObject) = Order(
            id = o.lng("id"), orderNo = o.str("order_no"), status = o.str("status"),
            totalP = o.lng("total_p"), address = o.str("address"),
            createdAt = o.str("created_at"),
            items = o.optJSONArray("items").mapObjects { OrderItem.from(it) },
        )
    }
}
