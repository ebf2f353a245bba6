/*
 * Runs a withdrawal flow. It shows the cash that can be paid out, collects a whole-rupee amount
 * and a UPI or bank destination, checks them locally, then uses AppState to send a code and submit
 * the request. Continue calls next, which runs validate and then sendWithdrawCode. That either
 * opens the code step (step 1) or calls doWithdraw at once. All form state lives in remembered
 * variables shared by these local functions, and busy drives the button spinners. Past requests
 * appear below, with WithdrawalRow turning each status into a label and colours.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.gifts.AppState
import com.calbeto.gifts.Dates
import com.calbeto.gifts.Money
import com.calbeto.gifts.Withdrawal

/**
 * An IFSC must be 11 characters: four letters, a zero, then six letters or digits. validate trims
 * and uppercases the input before matching.
 */
private val IfscPattern = Regex("^[A-Z]{4}0[A-Z0-9]{6}$")
/**
 * A UPI ID needs at least two letters, digits, dots, underscores or hyphens, then @, then a letter
 * followed by at least one more letter or digit.
 */
private val UpiPattern = Regex("^[A-Za-z0-9._\\-]{2,}@[A-Za-z][A-Za-z0-9]{1,}$")

@Composable
fun WithdrawScreen(app: AppState) {
    // The Unit key makes this run once each time the screen enters composition, so the request
    // history is reloaded on every visit.
    LaunchedEffect(Unit) { app.loadWithdrawals() }
    val config = app.config
    val cashAvailableP = app.summary.cashP
    // The minimum is scaled by 100 to match cashP, which is in hundredths of a rupee; a minimum of
    // 100 becomes 10000.
    val minP = config.minWithdraw * 100

    var amount by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("upi") }
    // Prefilled from the customer's name only on first composition; later edits are kept by
    // remember.
    var holderName by remember { mutableStateOf(app.customer?.name ?: "") }
    var accountNumber by remember { mutableStateOf("") }
    var reNumber by remember { mutableStateOf("") }
    var ifsc by remember { mutableStateOf("") }
    var upi by remember { mutableStateOf("") }
    var otpCode by remember { mutableStateOf("") }
    var step by remember { mutableStateOf(0) } // 0 form, 1 otp
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }

    // Recomputed on every recomposition from the raw text; validate rejects a null result, while
    // the submit paths fall back to 0.
    val rupees = Money.parseRupees(amount)

    // Returns the first failing message, or null when all checks pass. With a minimum of 100 and
    // cashP of 25000, entering 300 gives 30000, which is over 25000, so the "up to" message is
    // returned.
    fun validate(): String? {
        val r = rupees ?: return "Please enter a whole rupee amount."
        val amtP = r * 100
        if (amtP < minP) return "The smallest withdrawal is ${Money.rupees(minP)}."
        if (amtP > cashAvailableP) return "You can withdraw up to ${Money.rupees(cashAvailableP)}."
        if (method == "bank") {
            if (holderName.trim().length < 3) return "Please enter the account holder's name."
            // The field filter already keeps only digits and caps them at 18, so in practice the
            // short-length check is the one that can fail.
            if (accountNumber.length < 9 || accountNumber.length > 18) return "Please enter a valid account number (9 to 18 digits)."
            if (accountNumber != reNumber) return "The two account numbers do not match."
            if (!IfscPattern.matches(ifsc.trim().uppercase())) return "Please enter a valid IFSC code, for example SBIN0001234."
        } else {
            if (!UpiPattern.matches(upi.trim())) return "Please enter a valid UPI ID, for example name@bank."
        }
        return null
    }

    // onDone clears the amount, code and account numbers but keeps the method, holder name, IFSC
    // and UPI ID, so a repeat request needs less typing.
    fun doWithdraw() {
        busy = true; error = ""
        app.withdraw(
            amountRupees = rupees ?: 0L,
            method = method,
            accountName = holderName,
            accountNo = accountNumber,
            ifsc = ifsc.trim().uppercase(),
            upiId = upi,
            otp = otpCode,
            onFail = { busy = false; error = it },
            onDone = { busy = false; done = true; step = 0; otpCode = ""; amount = ""; accountNumber = ""; reNumber = "" },
        )
    }

    // done is cleared so an old success notice hides. If sendWithdrawCode reports that no code is
    // needed, doWithdraw runs directly and busy stays true until it finishes.
    fun next() {
        val v = validate()
        if (v != null) { error = v; return }
        error = ""; done = false; busy = true
        app.sendWithdrawCode(
            onFail = { busy = false; error = it },
            onDone = { needs -> if (needs) { busy = false; step = 1 } else doWithdraw() },
        )
    }

    // imePadding keeps the focused field above the on-screen keyboard.
    Column(Modifier.fillMaxSize().background(Brand.page).navigationBarsPadding().imePadding()) {
        ScreenHeader("Withdraw") { app.back() }

        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Balance card
            Panel {
                Text("YOU CAN WITHDRAW", style = Type.label)
                Text(Money.rupees(cashAvailableP), fontSize = 38.sp, style = Type.money, color = Brand.blue900)
                Gap(4.dp)
                Text("This is the money you added yourself. Gift value, bonus and referral rewards stay in your wallet for gifts and cannot be paid out.", style = Type.soft)
            }

            if (done) Notice("Request sent! The shop will pay you and mark it paid here. Your money is kept aside until then.", Tone.Good)

            // When available cash is below the minimum, only this warning shows and neither the
            // form nor the code step is reachable.
            if (cashAvailableP < minP) {
                Notice("The smallest withdrawal is ${Money.rupees(minP)}. Add money to your wallet to reach it.", Tone.Warn)
            } else if (step == 0) {
                // Only digits are kept, at most seven, so the largest amount is 9999999 rupees.
                Field(amount, { amount = it.filter(Char::isDigit).take(7) }, "Amount to withdraw", keyboardType = KeyboardType.Number, prefix = "₹ ", maxLength = 7)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The click uses integer division, which drops leftover paise. With cashP
                    // 25050 the amount becomes 250, and the chip stays unselected because 25000 is
                    // not 25050.
                    Chip("Withdraw all", rupees != null && rupees * 100 == cashAvailableP) { amount = (cashAvailableP / 100).toString() }
                }

                Text("Pay me by", style = Type.label)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip("UPI", method == "upi") { method = "upi" }
                    Chip("Bank account", method == "bank") { method = "bank" }
                }

                if (method == "upi") {
                    Field(upi, { upi = it.replace(" ", "") }, "UPI ID", keyboardType = KeyboardType.Email, placeholder = "name@bank", maxLength = 80)
                } else {
                    Field(holderName, { holderName = it }, "Account holder name", maxLength = 80, capitalization = KeyboardCapitalization.Words)
                    Field(accountNumber, { accountNumber = it.filter(Char::isDigit).take(18) }, "Account number", keyboardType = KeyboardType.Number, maxLength = 18)
                    Field(reNumber, { reNumber = it.filter(Char::isDigit).take(18) }, "Re-enter account number", keyboardType = KeyboardType.Number, maxLength = 18)
                    // Uppercasing, space removal and the 11-character cap shape the input toward
                    // the IFSC pattern's length.
                    Field(ifsc, { ifsc = it.uppercase().replace(" ", "").take(11) }, "IFSC code", placeholder = "SBIN0001234", maxLength = 11, capitalization = KeyboardCapitalization.Characters)
                }

                if (error.isNotEmpty()) Notice(error, Tone.Bad)
                PrimaryButton("Continue", { next() }, loading = busy)
            } else {
                Notice("For your safety we sent a code by SMS. Enter it to confirm this withdrawal.", Tone.Info)
                Field(
                    otpCode,
                    { otpCode = it.filter(Char::isDigit).take(6) },
                    "6-digit code",
                    keyboardType = KeyboardType.Number,
                    maxLength = 6,
                    onDone = { if (otpCode.length == 6 && !busy) doWithdraw() },
                )
                if (error.isNotEmpty()) Notice(error, Tone.Bad)
                PrimaryButton("Withdraw ${Money.rupees((rupees ?: 0L) * 100)}", { doWithdraw() }, enabled = otpCode.length == 6, loading = busy)
                // Only the code and error are cleared, so the filled form is shown again
                // unchanged.
                TextLink("Go back", { step = 0; otpCode = ""; error = "" })
            }

            // History
            if (app.withdrawals.isNotEmpty()) {
                Gap(4.dp)
                SectionHeader("Your requests")
                Panel(padding = 14.dp) {
                    // A hairline goes between rows, never above the first.
                    app.withdrawals.forEachIndexed { i, w ->
                        if (i > 0) Hairline(Modifier.padding(vertical = 10.dp))
                        WithdrawalRow(w)
                    }
                }
            }
            Gap(8.dp)
        }
    }
}

@Composable
private fun WithdrawalRow(w: Withdrawal) {
    // Any status other than paid or rejected is shown as waiting.
    val (label, bg, fg) = when (w.status) {
        "paid" -> Triple("Paid", Brand.green50, Brand.green)
        "rejected" -> Triple("Returned to wallet", Brand.red50, Brand.red)
        else -> Triple("Waiting for the shop", Brand.gold50, Color(0xFF7A4A00))
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(Money.rupees(w.amountP), fontSize = 20.sp, style = Type.money, color = Brand.ink)
                Text((if (w.method == "upi") "UPI " else "Bank ") + w.to, style = Type.soft)
            }
            Pill(label, bg, fg)
        }
        Text(Dates.friendly(w.createdAt), style = Type.soft, color = Brand.inkFaint, fontSize = 12.sp)
        // A reference is shown only for paid requests that carry a non-blank one.
        if (w.status == "paid" && w.payoutRef.isNotBlank()) Text("Reference: ${w.payoutRef}", style = Type.soft)
        if (w.note.isNotBlank()) Text(w.note, style = Type.soft, fontWeight = FontWeight.SemiBold)
    }
}
