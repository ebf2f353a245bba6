/*
 * Referral summary of percent, earnings, friend count and entry history, parsed from JSON.
 */
package com.calbeto.gifts

import org.json.JSONObject

data class Referral(
    val percent: Double, val earnedP: Long, val friends: Int,
    val list: List<ReferralEntry>,
) {
    companion object {
        /**
         * Fallback value with percent 30.0 and no earnings, friends or entries.
         */
        val EMPTY = Referral(30.0, 0, 0, emptyList())
        /**
         * friends falls back to 0 through optInt when absent, and each list object becomes a
         * ReferralEntry.
         */
        fun from(o: JSONObject) = Referral(
            o.dbl("percent"), o.lng("earned_p"), o.optInt("friends", 0),
            o.optJSONArray("list").mapObjects { r ->
                ReferralEntry(r.str("note"), r.lng("amount_p"), r.str("created_at"))
            },
        )
    }
}
