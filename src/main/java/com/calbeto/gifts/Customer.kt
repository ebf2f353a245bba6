package com.calbeto.gifts

import org.json.JSONObject

data class Customer(
    val id: Long,
    val name: String,
    val mobile: String,
    val address: String,
    val source: String,
) {
    /** First word of the trimmed name, or the whole name if that is blank. */
    val firstName: String
        get() = name.trim().substringBefore(' ').ifBlank { name }

    companion object {
        /**
         * Builds a customer from the JSON keys id, name, mobile, address and source.
         */
        fun from(o: JSONObject) = Customer(
            o.lng("id"), o.str("name"), o.str("mobile"), o.str("address"), o.str("source"),
        )
    }
}
