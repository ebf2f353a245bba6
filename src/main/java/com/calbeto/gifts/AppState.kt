/*
 * Holds a gifts app's Compose-observable state and the actions the UI calls: login, loading the
 * home, wallet, gifts, orders and referral data, the basket, goals, deposits and withdrawals.
 * Nearly every server request goes through `call`, which runs a `Repo` method on the IO dispatcher
 * and hands the result to a callback on the main thread. An `ApiException` flagged as logged out
 * is routed to `forceLogout` instead, which wipes the session and most loaded state. A deposit
 * moves through `pay`: `startDeposit` stores a pending reference in `session` and opens the
 * payment sheet through `openCheckout`. The checkout callbacks, `onResume` and `recheckPayment`
 * then confirm that reference with the server before `onDepositPaid` clears it. Navigation is a
 * bottom `tab` plus a `stack` of pages that `back` pops first.
 */
package com.calbeto.gifts

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the session and the loaded data, and exposes the actions the UI calls.
 */
class AppState(context: Context) {

    /**
     * The `Api` built below reads `session.token` through a lambda on each request, so a token set
     * at login or cleared by `forceLogout` takes effect without rebuilding `repo`.
     */
    private val session = Session(context)
    /**
     * A `gifts.base_url` system property, when set, overrides `Config.BASE_URL`.
     */
    private val baseUrl = System.getProperty("gifts.base_url") ?: Config.BASE_URL
    private val repo = Repo(Api(baseUrl) { session.token })

    /**
     * `SupervisorJob` keeps one failed child from cancelling the scope. `Dispatchers.Main` means
     * callbacks that write Compose state run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ---- auth / boot ----
    var phase by mutableStateOf(Phase.Starting); private set
    /**
     * Stays `AppConfig.DEFAULT` until the config request in `start` succeeds. A failure there is
     * ignored, so the defaults remain in use.
     */
    var config by mutableStateOf(AppConfig.DEFAULT); private set

    // ---- loaded data ----
    var customer by mutableStateOf<Customer?>(null); private set
    /**
     * Replaced by whichever response last carried a summary: login, home, wallet, withdrawals,
     * orders, invoices and deposits all return one.
     */
    var summary by mutableStateOf(Summary.EMPTY); private set
    var pending by mutableStateOf<List<PendingInvoice>>(emptyList()); private set
    var goals by mutableStateOf<List<Goal>>(emptyList()); private set
    var recent by mutableStateOf<List<LedgerEntry>>(emptyList()); private set
    /**
     * Accumulates pages from `loadWallet(more = true)`. `ledgerMore` mirrors the server's flag for
     * whether an older page exists.
     */
    var ledger by mutableStateOf<List<LedgerEntry>>(emptyList()); private set
    var ledgerMore by mutableStateOf(false); private set
    var gifts by mutableStateOf<List<Gift>>(emptyList()); private set
    var orders by mutableStateOf<List<Order>>(emptyList()); private set
    var withdrawals by mutableStateOf<List<Withdrawal>>(emptyList()); private set
    var referral by mutableStateOf(Referral.EMPTY); private set

    /**
     * These flags turn true on failure as well as success, so a screen can stop waiting even when
     * nothing loaded.
     */
    var homeLoaded by mutableStateOf(false); private set
    var giftsLoaded by mutableStateOf(false); private set
    var ordersLoaded by mutableStateOf(false); private set
    /**
     * Checked and set only by `placeOrder` among these actions.
     */
    var busy by mutableStateOf(false); private set        // global in-flight flag for blocking actions

    // ---- basket: giftId -> qty ----
    val basket = mutableStateMapOf<Long, Int>()

    // ---- navigation ----
    var tab by mutableStateOf(Tab.Home)
    /**
     * Pages pushed over the current tab. `back` pops them before it changes tab.
     */
    val stack = mutableStateListOf<Page>()

    // ---- money moving (deposit / withdraw) ----
    var pay by mutableStateOf<PayState>(PayState.Idle); private set

    // ---- one-shot messages ----
    val toasts = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * `tryEmit` never suspends; once the extra buffer of 8 is full, further messages are dropped.
     */
    fun toast(message: String) { toasts.tryEmit(message) }

    /** Last mobile number that logged in. */
    val lastMobile get() = session.lastMobile

    // ---- boot & auth ------------------------------------------------------

    /** Runs an api call off the main thread and delivers the result (or a single formatted error). */
    private fun <T> call(
        block: () -> T,
        onError: (ApiException) -> Unit = { toast(it.message) },
        onOk: (T) -> Unit,
    ) {
        // Launched on the main scope, so `onOk` and `onError` run on the main thread after
        // `withContext` returns.
        scope.launch {
            try {
                val r = withContext(Dispatchers.IO) { block() }
                onOk(r)
            } catch (e: ApiException) {
                // A logged-out response never reaches `onError`; it ends the session instead.
                if (e.isLoggedOut) forceLogout() else onError(e)
            } catch (e: Exception) {
                // Any other failure becomes a generic message with status 0. `refreshHome` uses
                // that status to skip its toast.
                onError(ApiException(0, "Something went wrong. Please try again."))
            }
        }
    }

    /**
     * Resets login-bound state. `gifts`, `giftsLoaded`, `ledgerMore` and `config` are left as they
     * are.
     */
    private fun forceLogout() {
        session.clearLogin()
        customer = null; summary = Summary.EMPTY; pending = emptyList(); goals = emptyList()
        recent = emptyList(); ledger = emptyList(); orders = emptyList(); withdrawals = emptyList()
        referral = Referral.EMPTY; homeLoaded = false; ordersLoaded = false; busy = false; savingInvoice = null
        basket.clear(); stack.clear(); tab = Tab.Home; pay = PayState.Idle
        phase = Phase.LoggedOut
    }

    /** Loads config, then either restores the session or shows login. */
    fun start() {
        // The config request runs independently of login, and its errors are dropped silently.
        call({ repo.config() }, onError = { }, onOk = { config = it })
        // A stored token is trusted without a server check. If it has expired, the logged-out
        // error from `refreshHome` triggers `forceLogout`.
        if (!session.token.isNullOrEmpty()) {
            phase = Phase.LoggedIn
            refreshHome()
            // Silent mode only credits a deposit that has already been paid. It shows nothing
            // otherwise.
            checkPendingPayment(silent = true)
        } else {
            phase = Phase.LoggedOut
        }
    }

    /** Called when the app comes back to the foreground: confirm any payment we may have missed. */
    fun onResume() {
        // Skipped while a deposit is starting, in checkout, being confirmed or showing Done, so
        // this check cannot overwrite an active flow.
        if (phase == Phase.LoggedIn && session.pendingRef != null && (pay is PayState.Idle || pay is PayState.Problem)) {
            checkPendingPayment(silent = true)
        }
    }

    /** Step 1 of login: ask for an OTP. */
    fun requestOtp(mobile: String, onFail: (String) -> Unit, onDone: (OtpInfo) -> Unit) {
        call({ repo.requestOtp(mobile) }, onError = { onFail(it.message) }, onOk = { onDone(it) })
    }

    /** Step 2: verify the OTP. onNeedsName fires when a brand-new customer must be named first. */
    fun login(mobile: String, otp: String, name: String, onFail: (String) -> Unit, onNeedsName: () -> Unit) {
        // `Build.MODEL` is sent as a device label, with "Android" as the fallback.
        call(
            { repo.login(mobile, otp, name, Build.MODEL ?: "Android") },
            onError = { onFail(it.message) },
            onOk = { res ->
                if (res.needsName) {
                    // Nothing is stored in this case. The caller is expected to call `login` again
                    // with a name.
                    onNeedsName()
                } else {
                    // The token is stored before `refreshHome` so that the home request already
                    // carries it.
                    session.token = res.token
                    session.lastMobile = mobile
                    customer = res.customer
                    summary = res.summary
                    tab = Tab.Home; stack.clear()
                    phase = Phase.LoggedIn
                    refreshHome()
                    checkPendingPayment(silent = true)
                }
            },
        )
    }

    fun logout() {
        // server-side logout in the background, with the token taken before the local wipe clears it
        val token = session.token
        // `forceLogout` runs right away and clears the session, so the server logout uses a
        // separate `Repo` bound to the token captured above.
        scope.launch { withContext(Dispatchers.IO) { if (!token.isNullOrEmpty()) Repo(Api(baseUrl) { token }).logout() } }
        forceLogout()
    }

    // ---- home -------------------------------------------------------------

    fun refreshHome() {
        // A status-0 error (generic or unexpected) is not toasted; `homeLoaded` is still set so
        // the home screen stops waiting.
        call({ repo.home() },
            onError = { homeLoaded = true; if (it.status != 0) toast(it.message) },
            onOk = { h ->
                customer = h.customer; summary = h.summary; pending = h.pending
                goals = h.goals; recent = h.recent; homeLoaded = true
            })
    }

    // ---- gifts / basket ---------------------------------------------------

    fun loadGifts(force: Boolean = false) {
        // Cached after the first load. Callers pass `force = true` to refetch, for example after
        // an order.
        if (giftsLoaded && !force) return
        call({ repo.gifts() },
            onError = { giftsLoaded = true; toast(it.message) },
            onOk = { list ->
                gifts = list; giftsLoaded = true
                // drop basket entries no longer in the list
                val ids = list.map { it.id }.toSet()
                basket.keys.toList().filter { it !in ids }.forEach { basket.remove(it) }
            })
    }

    fun loadWallet(more: Boolean = false) {
        // The cursor is the id of the oldest entry loaded; 0 asks for the first page. If `ledger`
        // ends with id 57, `wallet(57)` is requested and the result is appended. Without `more`,
        // the ledger is replaced.
        val before = if (more && ledger.isNotEmpty()) ledger.last().id else 0L
        call({ repo.wallet(before) }, onOk = { p ->
            summary = p.summary
            ledger = if (more) ledger + p.ledger else p.ledger
            ledgerMore = p.more
        })
    }

    fun loadGoals() {
        call({ repo.goals() }, onOk = { goals = it })
    }

    fun loadOrders() {
        // `ordersLoaded` is set on error too. `placeOrder` sets it false after a successful order.
        call({ repo.orders() }, onError = { ordersLoaded = true; toast(it.message) }, onOk = {
            orders = it; ordersLoaded = true
        })
    }

    fun loadWithdrawals() {
        // A withdrawals response refreshes both the list and the balance summary.
        call({ repo.withdrawals() }, onOk = {
            withdrawals = it.withdrawals; summary = it.summary
        })
    }

    fun loadReferral() {
        call({ repo.referrals() }, onOk = { referral = it })
    }

    // ---- navigation -------------------------------------------------------

    fun open(page: Page) { stack.add(page) }

    /** Handles the system back button / back gesture. Returns true if it consumed the event. */
    fun back(): Boolean {
        if (stack.isNotEmpty()) {
            // Leaving the add-money page after a finished or failed deposit resets `pay`, so the
            // next visit starts Idle. States still in flight are kept.
            val gone = stack.removeAt(stack.size - 1)
            if (gone is Page.AddMoney && (pay is PayState.Done || pay is PayState.Problem)) pay = PayState.Idle
            return true
        }
        // With no pages stacked, back first returns to the Home tab. Only on Home does it let the
        // system handle the event.
        if (tab != Tab.Home) { tab = Tab.Home; return true }
        return false  // let the OS close the app
    }

    // ---- basket helpers ---------------------------------------------------

    fun basketCount() = basket.values.sum()
    /**
     * Prices come from the currently loaded `gifts`; an id missing from that list counts as 0. Two
     * of a gift with `priceP` 15000 add 30000.
     */
    fun basketTotalP() = basket.entries.sumOf { (id, qty) ->
        (gifts.firstOrNull { it.id == id }?.priceP ?: 0L) * qty
    }

    fun addToBasket(g: Gift) {
        val have = basket[g.id] ?: 0
        // A null stock allows up to 99. With stock 3 and 3 already in the basket, the toast reads
        // "Only 3 available." and nothing is added.
        val cap = g.stock ?: 99
        if (!g.inStock || have >= cap) {
            toast(if (!g.inStock) "Sorry, this gift is out of stock." else "Only $cap available.")
            return
        }
        basket[g.id] = have + 1
    }

    fun removeFromBasket(g: Gift) {
        // Does nothing if the gift is not in the basket. At quantity 1 the entry is removed rather
        // than set to 0.
        val have = basket[g.id] ?: return
        if (have <= 1) basket.remove(g.id) else basket[g.id] = have - 1
    }

    fun placeOrder(address: String, onDone: (OrderResult) -> Unit) {
        // `busy` blocks a second submission while one is in flight. An empty basket is a no-op.
        if (busy || basket.isEmpty()) return
        busy = true
        // Sends a copy, so basket changes made while the request is in flight do not alter it.
        val items = HashMap(basket)
        // On failure the gifts are force-reloaded, which brings in current stock and prices and
        // prunes basket entries that no longer exist.
        call({ repo.placeOrder(items, address) },
            onError = { busy = false; toast(it.message); loadGifts(force = true) },
            onOk = { r ->
                busy = false
                summary = r.summary
                basket.clear()
                ordersLoaded = false
                refreshHome(); loadGifts(force = true)
                onDone(r)
            })
    }

    // ---- goals ------------------------------------------------------------

    fun createGoal(giftId: Long) {
        // The response is the full goal list, which replaces `goals`.
        call({ repo.createGoal(giftId) }, onError = { toast(it.message) }, onOk = {
            goals = it
            toast("Goal added. Every deposit towards it gets +${Money.percent(config.goalPercent)}% extra.")
        })
    }

    /** Invoice number currently being saved, or null. */
    var savingInvoice by mutableStateOf<String?>(null); private set

    /**
     * Only one invoice is saved at a time; `savingInvoice` names it, so the UI can mark that row.
     */
    fun saveInvoice(inv: PendingInvoice) {
        if (savingInvoice != null) return
        savingInvoice = inv.invoiceNo
        // On error the home is refreshed so `pending` matches the server again. On success the
        // invoice is also removed locally before the refresh arrives.
        call({ repo.saveInvoice(inv.invoiceNo) }, onError = { savingInvoice = null; toast(it.message); refreshHome() }, onOk = { r ->
            savingInvoice = null; summary = r.summary
            pending = pending.filter { p -> p.invoiceNo != inv.invoiceNo }
            toast("${Money.rupees(r.creditedP)} saved to your wallet, including ${Money.rupees(r.bonusP)} bonus.")
            refreshHome()
        })
    }

    fun cancelGoal(goalId: Long) {
        // As with `createGoal`, the returned list replaces `goals`.
        call({ repo.cancelGoal(goalId) }, onError = { toast(it.message) }, onOk = {
            goals = it
            toast("Goal removed. Your saved money stays in your wallet.")
        })
    }

    // ---- money moving: deposit -------------------------------------------

    fun resetPay() { if (pay !is PayState.Starting && pay !is PayState.Confirming && pay !is PayState.InCheckout) pay = PayState.Idle }

    /** Set by the hosting activity to open the payment sheet. */
    var openCheckout: ((DepositStart) -> Unit)? = null

    fun startDeposit(amountRupees: Long, goalId: Long) {
        // Ignored while another deposit is starting, in checkout or being confirmed.
        if (pay is PayState.Starting || pay is PayState.InCheckout || pay is PayState.Confirming) return
        pay = PayState.Starting
        // On success, `session.pendingRef` is saved before the sheet opens, so resume and manual
        // checks can still find this deposit if the app is interrupted.
        call({ repo.startDeposit(amountRupees, goalId) },
            onError = { pay = PayState.Problem(it.message, canCheckStatus = false) },
            onOk = { dep ->
                session.pendingRef = dep.ref
                val open = openCheckout
                if (open == null) {
                    // The reference is still stored in this case, so a later status check can
                    // still find it.
                    pay = PayState.Problem("The payment screen could not be opened. Please restart the app.", false)
                } else {
                    pay = PayState.InCheckout
                    try { open(dep) } catch (e: Exception) {
                        pay = PayState.Problem("The payment screen could not be opened. Please try again.", false)
                    }
                }
            })
    }

    /** The payment sheet reported success. Verify server-side; never credit from this alone. */
    fun onCheckoutSuccess(paymentId: String, signature: String) {
        // The pending reference ties the sheet's success back to the deposit that `startDeposit`
        // began.
        val ref = session.pendingRef
        if (ref == null) {
            pay = PayState.Problem("We received your payment but lost track of it. Please contact the shop; your money is safe.", false)
            return
        }
        pay = PayState.Confirming
        // Confirmation is retried a few times.
        scope.launch {
            var lastError = "We could not confirm the payment yet."
            // Up to 3 attempts. After an `ApiException` that is not a plain client error, the wait
            // is 1500 ms × (attempt + 1), that is 1.5 s, 3 s and 4.5 s, including after the last
            // attempt. Other exceptions retry immediately.
            for (attempt in 0 until 3) {
                try {
                    val result = withContext(Dispatchers.IO) { repo.confirmDeposit(ref, paymentId, signature) }
                    onDepositPaid(result); return@launch
                } catch (e: ApiException) {
                    if (e.isLoggedOut) { forceLogout(); return@launch }
                    // A 4xx status ends the retries, except 402 and 429, which are retried.
                    lastError = e.message
                    // a plain client error will not change on retry
                    if (e.status in 400..499 && e.status != 402 && e.status != 429) break
                    // back off briefly before retrying
                    delay(1500L * (attempt + 1))
                } catch (e: Exception) { lastError = "Something went wrong." }
            }
            // Could not confirm: tell the customer; the status check will catch up.
            pay = PayState.Problem("$lastError Your money is safe. Tap \"Check payment status\" in a minute.", canCheckStatus = true)
        }
    }

    fun onCheckoutError(code: Int, description: String?) {
        val ref = session.pendingRef
        // A code of 0 or a blank description is reported as a cancellation; otherwise the
        // description from the payment sheet is shown.
        val base = if (code == 0 || description.isNullOrBlank()) "Payment cancelled. No money was taken." else description
        if (ref == null) { pay = PayState.Problem(base, false); return }
        // A failure event is not always final — check the server before reporting failure.
        scope.launch {
            try {
                // Reads `session.pendingRef` again rather than using `ref`, and falls back to ""
                // if it is null by now.
                val st = withContext(Dispatchers.IO) { repo.depositStatus(session.pendingRef ?: "") }
                // A deposit that turns out to be paid is credited even though the sheet reported
                // an error.
                if (st.deposit.isPaid) { onDepositPaid(st); return@launch }
            } catch (e: Exception) { pay = PayState.Problem(base, false); return@launch }   // the reference stays, for resume checks
            // Reached only when the status is unpaid; clearing the reference stops resume checks for
            // this deposit.
            session.pendingRef = null
            pay = PayState.Problem(base, false)
        }
    }

    /** Manual re-check, for money that was taken but not credited yet. */
    fun recheckPayment() = checkPendingPayment(silent = false)

    /**
     * Silent mode never changes `pay` and ignores errors. A logged-out response still forces
     * logout through `call`.
     */
    private fun checkPendingPayment(silent: Boolean) {
        val ref = session.pendingRef ?: return
        if (!silent) pay = PayState.Confirming
        call({ repo.depositStatus(ref) },
            onError = { if (!silent) pay = PayState.Problem(it.message, canCheckStatus = true) },
            onOk = { st ->
                if (st.deposit.isPaid) {
                    onDepositPaid(st)
                } else if (!silent) {
                    pay = PayState.Problem(
                        "The payment has not reached us yet. If money was taken from your account, it will show here within a few minutes.",
                        canCheckStatus = true,
                    )
                }
            })
    }

    /**
     * The reference is cleared first, so later resume and status checks do not confirm the same
     * deposit again.
     */
    private fun onDepositPaid(result: DepositResult) {
        session.pendingRef = null
        summary = result.summary
        // Only show the "done" screen when the add-money page is open; otherwise just toast.
        if (stack.any { it is Page.AddMoney }) {
            // `Done` carries the deposit amount, the bonus and the new wallet total for the result
            // screen.
            pay = PayState.Done(result.deposit.amountP, result.deposit.bonusP, result.summary.totalP)
        } else {
            pay = PayState.Idle
            // The toast shows amount plus bonus; for example, 50000 and 2500 are reported as
            // 52500.
            toast("${Money.rupees(result.deposit.amountP + result.deposit.bonusP)} added to your wallet.")
        }
        // The home, wallet and goals are reloaded because a deposit changes all three.
        refreshHome(); loadWallet(); loadGoals()
    }

    // ---- money moving: withdraw ------------------------------------------

    fun sendWithdrawCode(onFail: (String) -> Unit, onDone: (Boolean) -> Unit) {
        // `onDone` receives the Boolean returned by `repo.withdrawOtp`.
        call({ repo.withdrawOtp() }, onError = { onFail(it.message) }, onOk = { onDone(it) })
    }

    fun withdraw(
        amountRupees: Long, method: String, accountName: String, accountNo: String,
        ifsc: String, upiId: String, otp: String,
        onFail: (String) -> Unit, onDone: () -> Unit,
    ) {
        // A withdrawal that fails calls `onFail` and changes no state. On success the list, the
        // summary and the home are refreshed before `onDone` runs.
        call({ repo.withdraw(amountRupees, method, accountName, accountNo, ifsc, upiId, otp) },
            onError = { onFail(it.message) },
            onOk = { r ->
                withdrawals = r.withdrawals; summary = r.summary
                refreshHome(); onDone()
            })
    }

    // ---- profile ----------------------------------------------------------

    fun saveProfile(name: String, address: String, onDone: () -> Unit) {
        // The returned customer replaces `customer`. Errors only show a toast, and `onDone` is not
        // called.
        call({ repo.updateMe(name, address) }, onError = { toast(it.message) }, onOk = {
            customer = it; toast("Saved."); onDone()
        })
    }
}
