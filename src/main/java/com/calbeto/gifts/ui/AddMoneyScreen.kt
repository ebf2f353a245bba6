/*
 * Runs the add-money flow: the user types a whole-rupee amount, the screen checks it against the
 * config's minimum and maximum, previews what is paid, the bonus and the wallet total, and hands
 * the Pay tap to AppState.startDeposit. The payment's progress comes back only through app.pay,
 * which the screen reads and never sets. Starting, InCheckout and Confirming show a spinner line
 * and a busy Pay button, Problem shows its message and perhaps a status recheck, and Done swaps
 * the whole form for a receipt. The pay state is reset when the page is shown, so an earlier
 * result does not carry over.
 */
package com.calbeto.gifts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.gifts.AppState
import com.calbeto.gifts.Money
import com.calbeto.gifts.Page
import com.calbeto.gifts.PayState

/** Add money: an amount, its bonus, and the pay-and-confirm journey that AppState drives. */
@Composable
fun AddMoneyScreen(app: AppState, page: Page.AddMoney) {
    // Keyed on page, so resetPay runs when this page enters composition and again only when a
    // different page value arrives; recompositions while typing or paying leave app.pay alone.
    LaunchedEffect(page) { app.resetPay() }
    val config = app.config
    // A goalId of zero or below means no goal; an id not found in app.goals also gives null, and
    // the percent below then falls back to config.goalPercent, not the deposit rate.
    val goal = if (page.goalId > 0) app.goals.firstOrNull { it.id == page.goalId } else null
    // A goal's own rate applies to money added for it; anything else gets the deposit rate.
    val percent = if (page.goalId > 0) goal?.bonusPercent ?: config.goalPercent else config.depositPercent
    // The typed text survives recomposition but starts over for a new page; a preset amount fills
    // the field, so Page.AddMoney(0, 6603) opens showing "6603", while an amount of zero opens it
    // empty.
    var amount by remember(page) { mutableStateOf(if (page.amount > 0) page.amount.toString() else "") }
    // Nullable whole rupees; every check below and the Pay click work from this, not from the raw
    // text.
    val rupees = Money.parseRupees(amount)
    // The first failing check wins. Config limits are in whole rupees and are multiplied by 100
    // into paise for Money.rupees, so a minDeposit of 100 is shown as Money.rupees(10000).
    val problem = when {
        rupees == null -> "Please enter a whole rupee amount."
        rupees < config.minDeposit -> "The smallest amount you can add is ${Money.rupees(config.minDeposit * 100)}."
        rupees > config.maxDeposit -> "The most you can add at once is ${Money.rupees(config.maxDeposit * 100)}."
        else -> null
    }
    val pay = app.pay
    // These three states mean a deposit is in flight; as the Pay button's loading flag this also
    // disables it (FilledButton uses enabled && !busy), so a second deposit cannot start
    // meanwhile.
    val working = pay is PayState.Starting || pay is PayState.InCheckout || pay is PayState.Confirming

    Column(Modifier.fillMaxSize().background(Brand.page).navigationBarsPadding().imePadding()) {
        ScreenHeader("Add money", onBack = { app.back() })
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Done shows the server's amounts, and return@Column skips the field, preview and Pay
            // button, leaving Done as the only way on.
            if (pay is PayState.Done) {
                Panel {
                    Text("🎉", fontSize = 44.sp)
                    Text("Money added!", style = Type.title)
                    Gap(8.dp)
                    KeyValueRow("You added", Money.rupees(pay.amountP))
                    KeyValueRow("Bonus", Money.signed(pay.bonusP), valueColor = Brand.green)
                    KeyValueRow("Wallet total now", Money.rupees(pay.totalP), bold = true)
                }
                PrimaryButton("Done", { app.back() })
                return@Column
            }
            if (goal != null) Notice("Saving towards ${goal.name}: +${Money.percent(percent)}% on what you add.", Tone.Info)
            // Only digits are kept, at most seven, so the largest typed amount is 9,999,999
            // rupees; Field also cuts at maxLength.
            Field(amount, { amount = it.filter(Char::isDigit).take(7) }, "Amount to add",
                keyboardType = KeyboardType.Number, prefix = "₹ ", maxLength = 7)
            // Empty text gives no complaint, so the page does not open with an error before
            // anything is typed.
            if (amount.isNotEmpty() && problem != null) Notice(problem, Tone.Bad)
            if (rupees != null && problem == null) {
                // The bonus is worked out in paise from rupees * 100, and the wallet line adds it
                // to the paid paise; the same percent is shown in the row label.
                val bonusP = Money.bonusPaise(rupees * 100, percent)
                Panel(padding = 14.dp) {
                    KeyValueRow("You pay", Money.rupees(rupees * 100))
                    KeyValueRow("Bonus +${Money.percent(percent)}%", Money.signed(bonusP), valueColor = Brand.green)
                    KeyValueRow("Goes into your wallet", Money.rupees(rupees * 100 + bonusP), bold = true)
                }
            }
            // This only warns; the Pay button below is disabled by the same flag.
            if (!config.paymentsReady) Notice("Adding money is not available right now. Please try again later.", Tone.Warn)
            // Other states, including Done (already returned above), add nothing here.
            when (pay) {
                PayState.Starting -> Working("Starting your payment…")
                PayState.InCheckout -> Working("Finish the payment in the checkout…")
                PayState.Confirming -> Working("Confirming your payment…")
                is PayState.Problem -> {
                    Notice(pay.message, Tone.Bad)
                    // The status recheck is offered only when the Problem says the payment's
                    // outcome can still be looked up.
                    if (pay.canCheckStatus) OutlineButton("Check payment status", { app.recheckPayment() })
                }
                else -> {}
            }
            // With no valid amount the label reads as zero paise and the click does nothing; a
            // null rupees always comes with a problem, so the button is disabled then anyway.
            PrimaryButton(
                "Pay ${Money.rupees((rupees ?: 0L) * 100)}",
                { rupees?.let { app.startDeposit(it, page.goalId) } },
                enabled = config.paymentsReady && problem == null, loading = working,
            )
        }
    }
}

@Composable
private fun Working(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), color = Brand.blue900, strokeWidth = 2.dp)
        Gap(10.dp)
        Text(text, style = Type.body)
    }
}
