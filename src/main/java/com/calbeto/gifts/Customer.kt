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
            lng(o, "id"), str(o, "name"), str(o, "mobile"), str(o, "address"), str(o, "source"),
        )
    }
}
