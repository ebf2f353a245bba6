/*
 * Wraps the api object in typed calls. Each method builds a JSON body where needed, sends it with
 * get or post to a relative path, and maps the reply into data classes through their from
 * factories and the str, bool, lng, dbl and mapObjects helpers. Most replies carry an optional
 * summary object, and Summary.from turns a missing one into Summary.EMPTY. Deposit confirmation
 * and deposit status share one parser, depositResult. The class holds no state besides api, and
 * login hands the token back to its caller.
 */
package com.calbeto.gifts

import org.json.JSONArray
import org.json.JSONObject

/** Typed repository over the JSON API. */
class Repo(private val api: Api) {

    fun config(): AppConfig = AppConfig.from(api.get("app/config"))

    // ---------------- auth ----------------
    fun requestOtp(mobile: String): OtpInfo {
        val r = api.post("auth/request-otp", JSONObject().put("mobile", mobile))
        return OtpInfo(r.bool("otp_required"), r.bool("demo"))
    }

    fun login(mobile: String, otp: String, name: String, device: String): LoginResult {
        val r = api.post(
            "auth/login",
            JSONObject().put("mobile", mobile).put("otp", otp).put("device", device).apply {
                // A blank name leaves the key out entirely, so the server never receives an empty
                // name.
                if (name.isNotBlank()) put("name", name.trim())
            }
        )
        // If the server asks for a name, the method returns at once with an empty token, a null
        // customer and Summary.EMPTY, and reads no other field.
        if (r.bool("needs_name")) return LoginResult(needsName = true, token = "", customer = null, summary = Summary.EMPTY)
        val token = r.str("token")
        // getJSONObject throws when customer is missing, while optJSONObject lets an absent
        // summary fall back to EMPTY.
        val customer = Customer.from(r.getJSONObject("customer"))
        val summary = Summary.from(r.optJSONObject("summary"))
        return LoginResult(false, token, customer, summary)
    }

    /** Best-effort: API errors are ignored. */
    fun logout() {
        // Only ApiException is swallowed, and any other exception still reaches the caller.
        try { api.post("auth/logout") } catch (_: ApiException) {}
    }

    // ---------------- customer ----------------
    fun me(): Pair<Customer, Summary> {
        val r = api.get("me")
        return Customer.from(r.getJSONObject("customer")) to Summary.from(r.optJSONObject("summary"))
    }

    fun updateMe(name: String, address: String): Customer {
        val r = api.post("me", JSONObject().apply {
            // The name is sent only when it is non-blank. The address is always sent, trimmed, so
            // a blank address goes out as an empty string.
            if (name.isNotBlank()) put("name", name.trim())
            put("address", address.trim())
        })
        return Customer.from(r.getJSONObject("customer"))
    }

    fun home(): HomeData {
        val r = api.get("home")
        return HomeData(
            customer = Customer.from(r.getJSONObject("customer")),
            summary = Summary.from(r.optJSONObject("summary")),
            pending = r.optJSONArray("pending").mapObjects { PendingInvoice.from(it) },
            goals = r.optJSONArray("goals").mapObjects { Goal.from(it) },
            recent = r.optJSONArray("recent").mapObjects { LedgerEntry.from(it) }
        )
    }

    fun wallet(beforeId: Long = 0L, limit: Int = 30): WalletPage {
        // The before parameter is added only for a positive id. For example, wallet() requests
        // "wallet?limit=30", and wallet(120, 20) requests "wallet?limit=20&before=120".
        val r = api.get("wallet?limit=$limit" + if (beforeId > 0) "&before=$beforeId" else "")
        return WalletPage(
            summary = Summary.from(r.optJSONObject("summary")),
            ledger = r.optJSONArray("ledger").mapObjects { LedgerEntry.from(it) },
            more = r.bool("more")
        )
    }

    fun gifts(): List<Gift> = api.get("gifts").optJSONArray("gifts").mapObjects { Gift.from(it) }

    fun orders(): List<Order> = api.get("orders").optJSONArray("orders").mapObjects { Order.from(it) }

    fun placeOrder(items: Map<Long, Int>, address: String): OrderResult {
        val arr = JSONArray()
        // Entries with a quantity of zero or less are dropped. For example, {5→2, 7→0} sends
        // [{"id":5,"qty":2}]. If every entry is dropped, an empty items array is still posted.
        items.forEach { (id, qty) -> if (qty > 0) arr.put(JSONObject().put("id", id).put("qty", qty)) }
        val r = api.post("orders", JSONObject().put("items", arr).put("address", address.trim()))
        return OrderResult(r.str("order_no"), r.lng("total_p"), Summary.from(r.optJSONObject("summary")))
    }

    fun goals(): List<Goal> = api.get("goals").optJSONArray("goals").mapObjects { Goal.from(it) }

    /**
     * Returns the full goal list from the reply, not just the new goal.
     */
    fun createGoal(giftId: Long): List<Goal> =
        api.post("goals", JSONObject().put("gift_id", giftId)).optJSONArray("goals").mapObjects { Goal.from(it) }

    fun saveInvoice(invoiceNo: String): SaveResult {
        val r = api.post("invoices/save", JSONObject().put("invoice_no", invoiceNo))
        return SaveResult(r.lng("credited_p"), r.lng("bonus_p"), Summary.from(r.optJSONObject("summary")))
    }

    /**
     * Like createGoal, this returns the goal list the server sends back after the change.
     */
    fun cancelGoal(goalId: Long): List<Goal> =
        api.post("goals/$goalId/cancel").optJSONArray("goals").mapObjects { Goal.from(it) }

    // ---------------- deposits ----------------

    /** goalId 0 when saving toward no goal. */
    fun startDeposit(amountRupees: Long, goalId: Long): DepositStart {
        // A goalId of zero or less leaves goal_id out of the body.
        val r = api.post("deposits", JSONObject().put("amount", amountRupees).apply {
            if (goalId > 0) put("goal_id", goalId)
        })
        val p = r.optJSONObject("prefill")
        // Currency falls back to INR when blank. The prefill name and contact become empty strings
        // when the prefill object is absent.
        return DepositStart(
            ref = r.str("ref"),
            orderId = r.str("order_id"),
            keyId = r.str("key_id"),
            amountP = r.lng("amount_p"),
            bonusP = r.lng("bonus_p"),
            bonusPercent = r.dbl("bonus_percent"),
            currency = r.str("currency").ifBlank { "INR" },
            shopName = r.str("shop_name"),
            prefillName = p?.str("name") ?: "",
            prefillContact = p?.str("contact") ?: ""
        )
    }

    /** Sends the payment id and signature to the server for confirmation. */
    fun confirmDeposit(ref: String, paymentId: String, signature: String): DepositResult =
        depositResult(api.post("deposits/confirm", JSONObject().put("ref", ref)
            .put("payment_id", paymentId).put("signature", signature)))

    /** Fetches the current state of a deposit. */
    fun depositStatus(ref: String): DepositResult =
        depositResult(api.get("deposits/$ref"))

    /**
     * The deposit object is required and getJSONObject throws without it. The summary is optional,
     * and already is read from the top level, beside deposit.
     */
    private fun depositResult(r: JSONObject): DepositResult {
        val d = r.getJSONObject("deposit")
        return DepositResult(
            deposit = DepositInfo(
                ref = d.str("ref"), status = d.str("status"),
                amountP = d.lng("amount_p"), bonusP = d.lng("bonus_p"),
                bonusPercent = d.dbl("bonus_percent"), goalId = d.lng("goal_id")
            ),
            summary = Summary.from(r.optJSONObject("summary")),
            already = r.bool("already")
        )
    }

    // ---------------- withdrawals ----------------
    fun withdrawOtp(): Boolean = api.post("withdrawals/otp").bool("otp_required")

    fun withdraw(
        amountRupees: Long, method: String,
        accountName: String, accountNo: String, ifsc: String, upiId: String, otp: String
    ): WithdrawalList {
        // Every text field except method is trimmed. Bank and UPI fields are all sent regardless
        // of the method chosen.
        val r = api.post("withdrawals", JSONObject()
            .put("amount", amountRupees).put("method", method)
            .put("account_name", accountName.trim()).put("account_no", accountNo.trim())
            .put("ifsc", ifsc.trim()).put("upi_id", upiId.trim()).put("otp", otp.trim()))
        return WithdrawalList(
            Summary.from(r.optJSONObject("summary")),
            r.optJSONArray("withdrawals").mapObjects { Withdrawal.from(it) }
        )
    }

    /**
     * Parses the same summary-plus-withdrawals shape as the reply to withdraw.
     */
    fun withdrawals(): WithdrawalList {
        val r = api.get("withdrawals")
        return WithdrawalList(
            Summary.from(r.optJSONObject("summary")),
            r.optJSONArray("withdrawals").mapObjects { Withdrawal.from(it) }
        )
    }

    fun referrals(): Referral = Referral.from(api.get("referrals"))
}
