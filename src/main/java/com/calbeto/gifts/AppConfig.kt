package com.calbeto.gifts

import org.json.JSONObject

data class AppConfig(
    val shopName: String,
    val logoUrl: String,
    val whatsapp: String,
    val otpRequired: Boolean,
    val paymentsReady: Boolean,
    val depositPercent: Double,
    val goalPercent: Double,
    val referralPercent: Double,
    val minDeposit: Long,
    val maxDeposit: Long,
    val minWithdraw: Long,
    val savePercent: Double = 20.0,
) {
    companion object {
        val DEFAULT = AppConfig("Sample Gift Shop", "", "", true, true, 6.0, 8.0, 30.0, 100, 100000, 100)

        fun from(o: JSONObject) = AppConfig(
            shopName = o.str("shop_name").ifBlank { DEFAULT.shopName },
            logoUrl = o.str("logo_url"),
            whatsapp = o.str("whatsapp"),
            otpRequired = o.bool("otp_required"),
            paymentsReady = o.bool("payments_ready"),
            depositPercent = o.dbl("deposit_percent"),
            goalPercent = o.dbl("goal_percent"),
            referralPercent = o.dbl("referral_percent"),
            minDeposit = o.lng("min_deposit"),
            maxDeposit = o.lng("max_deposit"),
            minWithdraw = o.lng("min_withdraw"),
            savePercent = if (o.has("save_percent")) o.dbl("save_percent") else DEFAULT.savePercent,
        )
    }
}
