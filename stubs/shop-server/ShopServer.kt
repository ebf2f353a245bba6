// A stand-in for the shop's JSON REST API server, for tests and local runs of the app. All state is
// in memory, seeded from the class-path resource /seed.json. No SMS is sent (codes are printed and
// readable by tests) and no payment service is involved.
package shopserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors

private class ApiError(val status: Int, val code: String, message: String) : Exception(message)

private class Cust(val id: Long, val mobile: String, var name: String, var address: String, val source: String, val friends: Int) {
    var cashP = 0L
    var giftP = 0L
    val ledger = ArrayList<JSONObject>()  // lists are oldest first
    val pending = ArrayList<JSONObject>()
    val goals = ArrayList<JSONObject>()   // id, gift_id, status, saved_p
    val orders = ArrayList<JSONObject>()
    val deposits = ArrayList<JSONObject>()
    val withdrawals = ArrayList<JSONObject>()
}

/** A JSON object from alternating keys and values. */
private fun o(vararg kv: Any?) = JSONObject().also { for (i in kv.indices step 2) it.put(kv[i] as String, kv[i + 1]) }
private fun pick(j: JSONObject, vararg keys: String) = JSONObject().also { r -> keys.forEach { r.put(it, j.opt(it)) } }
private fun arr(items: List<Any>) = JSONArray().also { a -> items.forEach { a.put(it) } }
private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
private fun JSONObject.l(key: String) = getLong(key)
/** A trimmed string field; missing or JSON null gives "". */
private fun JSONObject.s(key: String) = if (isNull(key)) "" else optString(key).trim()
private fun active(g: JSONObject) = g.s("status") == "active"
private fun rs(p: Long) = "₹" + (if (p % 100 == 0L) "${p / 100}" else "%d.%02d".format(p / 100, p % 100))
private fun pct(p: Double) = if (p == Math.floor(p)) p.toLong().toString() else p.toString()
private fun now() = OffsetDateTime.now(ZoneOffset.ofHoursMinutes(5, 30)).truncatedTo(ChronoUnit.SECONDS).format(ISO_OFFSET_DATE_TIME)
private fun bad(status: Int, message: String, code: String = mapOf(400 to "bad_request", 401 to "unauthorized", 404 to "not_found",
    409 to "conflict").getOrDefault(status, "invalid")): Nothing = throw ApiError(status, code, message)

class ShopServer(port: Int = 0) {
    private val lock = Any()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = Executors.newFixedThreadPool(4)
    private val rnd = SecureRandom()
    private val seq = HashMap<String, Long>()
    private val config: JSONObject
    private val gifts = LinkedHashMap<Long, JSONObject>()
    private val custs = ArrayList<Cust>()
    private val tokens = HashMap<String, Cust>()
    private val codes = HashMap<String, String>()   // mobile -> last login code
    private val wcodes = HashMap<String, String>()  // mobile -> last withdrawal code

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/api/"

    init {
        val seed = JSONObject(javaClass.getResourceAsStream("/seed.json")!!.reader(Charsets.UTF_8).use { it.readText() })
        config = seed.getJSONObject("config")
        seed.getJSONArray("gifts").objs().forEach { gifts[bump("gifts", it.l("id"))] = it }
        for (s in seed.getJSONArray("customers").objs()) {
            val c = Cust(bump("customers", s.l("id")), s.s("mobile"), s.s("name"), s.s("address"), s.s("source"), s.optInt("friends"))
            // History: steps 2 days apart; each item gives the entries [type, label, note, bucket, amount_p] of
            // one step, or of "times" steps ({n} in a note is the step's number).
            var at = OffsetDateTime.parse(s.s("history_start"))
            for (h in s.getJSONArray("history").objs()) for (n in 1..h.optInt("times", 1)) {
                val each = h.getJSONArray("each")
                for (e in (0 until each.length()).map { each.getJSONArray(it) })
                    entry(c, e.getString(0), e.getString(1), e.getString(2).replace("{n}", "$n"), e.getString(3), e.getLong(4),
                        at.format(ISO_OFFSET_DATE_TIME))
                at = at.plusDays(2)
            }
            for ((key, list) in listOf("pending" to c.pending, "goals" to c.goals, "orders" to c.orders, "withdrawals" to c.withdrawals))
                s.optJSONArray(key)?.objs()?.forEach { list.add(it); if (it.has("id")) bump(key, it.l("id")) }
            custs.add(c)
        }
        http.createContext("/") { handle(it) }
        http.executor = pool
    }

    fun start() = http.start()

    fun stop() { http.stop(0); pool.shutdownNow() }

    // ---- for tests ----
    fun lastCode(mobile: String): String? = synchronized(lock) { codes[mobile] }
    fun lastWithdrawalCode(mobile: String): String? = synchronized(lock) { wcodes[mobile] }
    /** A fresh token for an existing customer, skipping the SMS step. */
    fun tokenFor(mobile: String): String = synchronized(lock) { newToken(custs.first { it.mobile == mobile }) }
    /** A copy of a customer's customer, summary, ledger (newest first), pending, goals (any status), orders, deposits, withdrawals. */
    fun state(mobile: String): JSONObject? = synchronized(lock) {
        custs.find { it.mobile == mobile }?.let { c ->
            JSONObject(me(c).put("ledger", arr(c.ledger.reversed())).put("pending", arr(c.pending)).put("goals", arr(c.goals.map { goalJson(c, it) }))
                .put("orders", arr(c.orders)).put("deposits", arr(c.deposits)).put("withdrawals", arr(c.withdrawals)).toString())
        }
    }
    /** Simulates the payment service reporting deposit [ref] paid: credits it like confirm; false if already paid. */
    fun markPaid(ref: String): Boolean = synchronized(lock) {
        val c = custs.first { c -> c.deposits.any { it.s("ref") == ref } }
        credit(c, deposit(c, ref), "pay_test_" + hex(6))
    }

    // ---- HTTP ----
    private fun handle(ex: HttpExchange) {
        var status = 200
        val out = try {
            val path = ex.requestURI.rawPath.replace(Regex("/+"), "/")
            if (!path.startsWith("/api/")) bad(404, "No such API path.")
            val query = (ex.requestURI.rawQuery ?: "").split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            val body = ex.requestBody.reader(Charsets.UTF_8).use { it.readText() }.let { if (it.isBlank()) JSONObject() else JSONObject(it) }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            synchronized(lock) { route(ex.requestMethod.uppercase(), path.removePrefix("/api/").trim('/'), query, body, token) }
        } catch (e: ApiError) {
            status = e.status
            o("message", e.message, "code", e.code)
        } catch (e: Exception) {  // a JSONException means a malformed request; anything else, a bug here
            status = if (e is JSONException) 400 else 500.also { e.printStackTrace() }
            o("message", "Bad request: ${e.message}", "code", if (status == 400) "bad_request" else "server_error")
        }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(m: String, p: String, q: Map<String, String>, b: JSONObject, token: String?): JSONObject {
        val c by lazy { tokens[token ?: ""] ?: bad(401, "Please log in again.") }  // the customer, for calls that need one
        val parts = p.split('/')
        return when ("$m $p") {
            "GET app/config" -> JSONObject(config.toString()).apply { remove("key_id") }
            "POST auth/request-otp" -> sendCode(codes, mobileOf(b), "login")
            "POST auth/login" -> login(b)
            "POST auth/logout" -> { tokens.remove(token ?: "", c); o("ok", true) }
            "GET me" -> me(c)
            "POST me" -> {
                if (b.s("name").isNotEmpty()) c.name = b.s("name")
                if (b.has("address")) c.address = b.s("address")
                me(c)
            }
            "GET home" -> me(c).put("pending", arr(c.pending.map(::pendingJson))).put("goals", goalList(c))
                .put("recent", arr(c.ledger.takeLast(5).reversed()))
            "POST invoices/save" -> saveInvoice(c, b.s("invoice_no"))
            "GET wallet" -> {
                val limit = (q["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
                val before = q["before"]?.toLongOrNull() ?: 0L
                val older = c.ledger.filter { before <= 0 || it.l("id") < before }.reversed()
                o("summary", summary(c), "ledger", arr(older.take(limit)), "more", older.size > limit)
            }
            "GET gifts" -> o("gifts", arr(gifts.values.map(::giftJson)))
            "GET orders" -> o("orders", arr(c.orders.reversed()))
            "POST orders" -> placeOrder(c, b)
            "GET goals" -> o("goals", goalList(c))
            "POST goals" -> {
                val gift = gifts[b.optLong("gift_id")] ?: bad(404, "That gift is not in the catalogue.")
                if (c.goals.any { it.l("gift_id") == gift.l("id") && active(it) }) bad(409, "You already have a goal for ${gift.s("name")}.")
                c.goals.add(o("id", next("goals"), "gift_id", gift.l("id"), "status", "active", "saved_p", 0L))
                o("goals", goalList(c))
            }
            "POST deposits" -> startDeposit(c, b)
            "POST deposits/confirm" -> {
                val d = deposit(c, b.s("ref"))
                // This stand-in does not verify the payment signature: any non-blank one is accepted.
                if (b.s("payment_id").isEmpty() || b.s("signature").isEmpty()) bad(400, "The payment details are missing.")
                depositAnswer(c, d, !credit(c, d, b.s("payment_id")))
            }
            "POST withdrawals/otp" -> sendCode(wcodes, c.mobile, "withdrawal")
            "POST withdrawals" -> withdraw(c, b)
            "GET withdrawals" -> withdrawals(c)
            "GET referrals" -> c.ledger.filter { it.s("type") == "referral" }.reversed().let { list ->
                o("percent", config.getDouble("referral_percent"), "earned_p", list.sumOf { it.l("amount_p") }, "friends", c.friends,
                    "list", arr(list.map { pick(it, "note", "amount_p", "created_at") }))
            }
            else -> when {
                m == "POST" && parts.size == 3 && parts[0] == "goals" && parts[2] == "cancel" -> {
                    val g = c.goals.find { it.l("id") == parts[1].toLongOrNull() && active(it) } ?: bad(404, "That goal is not active.")
                    g.put("status", "cancelled")  // what was saved for it stays in the wallet
                    o("goals", goalList(c))
                }
                m == "GET" && parts.size == 2 && parts[0] == "deposits" -> depositAnswer(c, deposit(c, parts[1]), false)
                else -> bad(404, "No such API path: $m /$p")
            }
        }
    }

    // ---- auth ----
    private fun mobileOf(b: JSONObject) = b.s("mobile").also { if (!it.matches(Regex("\\d{10}"))) bad(400, "Please enter a valid 10-digit mobile number.") }

    private fun sendCode(store: HashMap<String, String>, mobile: String, what: String): JSONObject {
        store[mobile] = "%06d".format(rnd.nextInt(1_000_000))
        println("[shop-server] SMS to $mobile: your $what code is ${store[mobile]}")
        return o("otp_required", true)
    }

    private fun checkCode(store: HashMap<String, String>, mobile: String, code: String) {
        if (code.isEmpty() || store[mobile] != code) bad(400, "That code is not right. Please check the SMS and try again.", "wrong_code")
    }

    private fun login(b: JSONObject): JSONObject {
        val mobile = mobileOf(b)
        checkCode(codes, mobile, b.s("otp"))
        val c = custs.find { it.mobile == mobile } ?: run {
            if (b.s("name").isEmpty()) return o("needs_name", true)  // the code stays good
            Cust(next("customers"), mobile, b.s("name"), "", "app", 0).also { custs.add(it) }
        }
        codes.remove(mobile)
        return me(c).put("token", newToken(c))
    }

    private fun newToken(c: Cust) = hex(24).also { tokens[it] = c }

    private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }

    // ---- money ----
    private fun summary(c: Cust) = c.pending.sumOf { it.l("gift_p") }.let { pend ->
        o("total_p", c.cashP + c.giftP + pend, "wallet_p", c.cashP + c.giftP, "pending_p", pend, "cash_p", c.cashP, "gift_p", c.giftP)
    }

    private fun entry(c: Cust, type: String, label: String, note: String, bucket: String, amountP: Long, at: String = now()) {
        if (amountP == 0L) return
        if (bucket == "cash") c.cashP += amountP else c.giftP += amountP
        c.ledger.add(o("id", next("ledger"), "type", type, "label", label, "note", note, "bucket", bucket, "amount_p", amountP,
            "balance_p", c.cashP + c.giftP, "created_at", at))
    }

    private fun saveInvoice(c: Cust, no: String): JSONObject {
        val inv = c.pending.find { it.s("invoice_no") == no } ?: bad(404, "Invoice $no is not pending.")
        if (!inv.optBoolean("can_save")) bad(409, "Invoice $no can't be saved to the wallet.")
        c.pending.remove(inv)
        val bonus = saveBonus(inv.l("gift_p"))
        entry(c, "invoice", "Invoice saved", no, "gift", inv.l("gift_p"))
        entry(c, "bonus", "Save bonus", "${pct(config.getDouble("save_percent"))}% extra on $no", "gift", bonus)
        return o("credited_p", inv.l("gift_p") + bonus, "bonus_p", bonus, "summary", summary(c))
    }

    private fun placeOrder(c: Cust, b: JSONObject): JSONObject {
        val want = LinkedHashMap<JSONObject, Int>()  // gift -> qty
        for (line in b.optJSONArray("items")?.objs() ?: emptyList()) {
            val g = gifts[line.optLong("id")] ?: bad(404, "Gift ${line.optLong("id")} is not in the catalogue.")
            if (line.optInt("qty") <= 0) bad(400, "Please choose at least 1 ${g.s("name")}.")
            want[g] = (want[g] ?: 0) + line.optInt("qty")
        }
        if (want.isEmpty()) bad(400, "Your basket is empty.")
        for ((g, qty) in want) if (!g.isNull("stock") && qty > g.getInt("stock"))
            bad(409, if (g.getInt("stock") == 0) "${g.s("name")} is out of stock." else "Only ${g.getInt("stock")} ${g.s("name")} left.")
        val cost = want.entries.sumOf { (g, qty) -> g.l("price_p") * qty }
        val address = b.s("address")   // empty: collected from the shop
        val total = summary(c).l("total_p")
        if (cost > total) bad(409, "This order needs ${rs(cost)} but you have ${rs(total)}.")
        val no = "ORD-${1000 + next("orders")}"
        // Pending invoices count as spendable: when the wallet is short they are used up, oldest first.
        while (c.cashP + c.giftP < cost && c.pending.isNotEmpty()) c.pending.removeAt(0).let {
            entry(c, "invoice", "Invoice used", "${it.s("invoice_no")} for order $no", "gift", it.l("gift_p"))
        }
        val fromGift = minOf(c.giftP, cost)  // gift money goes first
        entry(c, "order", "Gift order", "Order $no", "gift", -fromGift)
        entry(c, "order", "Gift order", "Order $no", "cash", fromGift - cost)
        val lines = want.map { (g, qty) ->
            if (!g.isNull("stock")) g.put("stock", g.getInt("stock") - qty)
            o("name", g.s("name"), "qty", qty, "unit_p", g.l("price_p"), "total_p", g.l("price_p") * qty)
        }
        c.orders.add(o("id", seq["orders"], "order_no", no, "status", "placed", "total_p", cost, "address", address, "created_at", now(), "items", arr(lines)))
        c.goals.filter { g -> active(g) && want.keys.any { it.l("id") == g.l("gift_id") } }.forEach { it.put("status", "achieved") }
        return o("order_no", no, "total_p", cost, "summary", summary(c))
    }

    private fun goalJson(c: Cust, g: JSONObject): JSONObject {
        val gift = gifts.getValue(g.l("gift_id"))
        val target = gift.l("price_p")
        return pick(g, "id", "gift_id", "status", "saved_p").put("name", gift.s("name")).put("img", gift.s("img")).put("target_p", target)
            .put("remaining_p", maxOf(0L, target - g.l("saved_p"))).put("wallet_covers", summary(c).l("total_p") >= target)
            .put("available", inStock(gift)).put("bonus_percent", config.getDouble("goal_percent"))
    }

    private fun goalList(c: Cust) = arr(c.goals.filter(::active).map { goalJson(c, it) })

    // ---- deposits and withdrawals ----
    private fun startDeposit(c: Cust, b: JSONObject): JSONObject {
        val (amount, min, max) = listOf(b.optLong("amount"), config.l("min_deposit"), config.l("max_deposit"))
        if (amount < min || amount > max) bad(422, "Please add between ₹$min and ₹$max.")
        val goalId = b.optLong("goal_id")
        if (goalId > 0 && c.goals.none { it.l("id") == goalId && active(it) }) bad(404, "That goal is not active.")
        val percent = config.getDouble(if (goalId > 0) "goal_percent" else "deposit_percent")
        val d = o("ref", "dep_${next("deposits")}_${hex(4)}", "status", "created", "amount_p", amount * 100, "bonus_p", Math.round(amount * percent),
            "bonus_percent", percent, "goal_id", goalId, "order_id", "order_${hex(7)}", "payment_id", "", "created_at", now())
        c.deposits.add(d)
        return pick(d, "ref", "order_id", "amount_p", "bonus_p", "bonus_percent").put("key_id", config.s("key_id")).put("currency", "INR")
            .put("shop_name", config.s("shop_name")).put("prefill", o("name", c.name, "contact", c.mobile))
    }

    private fun deposit(c: Cust, ref: String) = c.deposits.find { it.s("ref") == ref } ?: bad(404, "We can't find that payment.")

    /** Credits a deposit once; false when it was already paid. */
    private fun credit(c: Cust, d: JSONObject, paymentId: String): Boolean {
        if (d.s("status") == "paid") return false
        d.put("status", "paid").put("payment_id", paymentId)
        val goal = c.goals.find { it.l("id") == d.l("goal_id") && active(it) }
        val note = goal?.let { "For goal: " + gifts.getValue(it.l("gift_id")).s("name") } ?: "Payment $paymentId"
        entry(c, "deposit", "Money added", note, "cash", d.l("amount_p"))
        entry(c, "bonus", if (goal != null) "Goal bonus" else "Deposit bonus", "${pct(d.getDouble("bonus_percent"))}% extra", "gift", d.l("bonus_p"))
        goal?.put("saved_p", goal.l("saved_p") + d.l("amount_p") + d.l("bonus_p"))
        return true
    }

    private fun depositAnswer(c: Cust, d: JSONObject, already: Boolean) =
        o("deposit", pick(d, "ref", "status", "amount_p", "bonus_p", "bonus_percent", "goal_id"), "summary", summary(c), "already", already)

    private fun withdraw(c: Cust, b: JSONObject): JSONObject {
        checkCode(wcodes, c.mobile, b.s("otp"))
        val (amountP, min) = b.optLong("amount") * 100 to config.l("min_withdraw")
        if (amountP < min * 100) bad(422, "The smallest withdrawal is ₹$min.")
        if (amountP > c.cashP) bad(422, "You can withdraw up to ${rs(c.cashP)}.")
        val to = when (b.s("method")) {
            "upi" -> b.s("upi_id").ifEmpty { bad(400, "Please enter your UPI ID.") }
            "bank" -> "XXXX${b.s("account_no").ifEmpty { bad(400, "Please enter your account number.") }.takeLast(4)} (${b.s("ifsc").uppercase()})"
            else -> bad(400, "Please choose UPI or bank transfer.")
        }
        wcodes.remove(c.mobile)
        entry(c, "withdrawal", "Withdrawal requested", "To $to", "cash", -amountP)
        c.withdrawals.add(o("id", next("withdrawals"), "amount_p", amountP, "method", b.s("method"), "to", to, "status", "pending",
            "note", "", "payout_ref", "", "created_at", now()))
        return withdrawals(c)
    }

    private fun withdrawals(c: Cust) = o("summary", summary(c), "withdrawals", arr(c.withdrawals.reversed()))

    // ---- small helpers ----
    private fun me(c: Cust) =
        o("summary", summary(c), "customer", o("id", c.id, "name", c.name, "mobile", c.mobile, "address", c.address, "source", c.source))

    private fun giftJson(g: JSONObject) =
        pick(g, "id", "name", "desc", "price_p", "img").put("stock", if (g.isNull("stock")) JSONObject.NULL else g.getInt("stock")).put("in_stock", inStock(g))

    private fun inStock(g: JSONObject) = g.isNull("stock") || g.getInt("stock") > 0

    private fun pendingJson(inv: JSONObject) = pick(inv, "invoice_no", "date", "gift_p", "extra_p", "extra_note")
        .put("can_save", inv.optBoolean("can_save")).put("save_bonus_p", saveBonus(inv.l("gift_p")))

    private fun saveBonus(giftP: Long) = Math.round(giftP * config.getDouble("save_percent") / 100.0)

    private fun next(kind: String) = ((seq[kind] ?: 0L) + 1).also { seq[kind] = it }

    private fun bump(kind: String, id: Long) = id.also { seq[kind] = maxOf(seq[kind] ?: 0L, it) }
}

/** Runs the stand-in on the port given as the first argument (default: a free one) until killed. */
fun main(args: Array<String>) {
    val server = ShopServer(args.firstOrNull()?.toIntOrNull() ?: 0)
    server.start()
    println("Shop stand-in server running at ${server.baseUrl}")
    Thread.currentThread().join()
}
