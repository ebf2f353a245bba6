/*
 * Describes one gift with its price and stock, built from a JSON object.
 */
package com.calbeto.gifts

import org.json.JSONObject

data class Gift(
    val id: Long,
    val name: String,
    val desc: String,
    val priceP: Long,
    val img: String,
    val stock: Int?,
    val inStock: Boolean,
) {
    companion object {
        /**
         * A missing or JSON-null stock becomes null, and in_stock is read separately from stock.
         */
        fun from(o: JSONObject) = Gift(
            o.lng("id"), o.str("name"), o.str("desc"), o.lng("price_p"),
            o.str("img"), if (o.isNull("stock")) null else o.optInt("stock"), o.bool("in_stock"),
        )
    }
}
