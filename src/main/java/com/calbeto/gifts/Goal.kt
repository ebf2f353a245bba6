/*
 * Goal holds one reward being saved for, built from a JSON object by from. fraction divides savedP
 * by targetP and clamps the result to 0..1, so 150 saved of 100 gives 1.0, and a target of zero or
 * less gives 0 instead of dividing by zero.
 */
package com.calbeto.gifts

import org.json.JSONObject

/** A reward the customer is working towards. */
data class Goal(
    val id: Long,
    val giftId: Long,
    val name: String,
    val img: String,
    val status: String,          // "active" while still being saved for
    val targetP: Long,
    val savedP: Long,
    val remainingP: Long,
    val walletCovers: Boolean,
    val available: Boolean,
    val bonusPercent: Double,
) {
    val isActive: Boolean get() = status == "active"
    /** 0.0..1.0 progress towards the target. */
    val fraction: Float
        get() = if (targetP <= 0) 0f else (savedP.toFloat() / targetP).coerceIn(0f, 1f)

    companion object {
        // Each field is read from its snake_case JSON key, such as target_p for targetP.
        fun from(o: JSONObject) = Goal(
            id = o.lng("id"), giftId = o.lng("gift_id"), name = o.str("name"), img = o.str("img"),
            status = o.str("status"), targetP = o.lng("target_p"), savedP = o.lng("saved_p"),
            remainingP = o.lng("remaining_p"), walletCovers = o.bool("wallet_covers"),
            available = o.bool("available"), bonusPercent = o.dbl("bonus_percent"),
        )
    }
}
