/*
 * Renders the basket screen from AppState: it joins basket ids to gift records, compares the
 * basket total with the wallet balance, and then either offers a wallet top-up sized by
 * depositNeeded or places the order. Amounts are handled in paise and formatted with Money.rupees.
 * The one exception is the top-up, which depositNeeded returns in whole rupees and which is
 * multiplied by 100 for display. When placeOrder calls back, its result is stored in done, which
 * keeps the empty-basket view from taking over and shows a success dialog whose buttons navigate
 * away.
 */
package com.calbeto.gifts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.calbeto.gifts.AppState
import com.calbeto.gifts.Money
import com.calbeto.gifts.OrderResult
import com.calbeto.gifts.Page

/** Basket → single place order. Deficit sits here and is fixed with a "smart" top-up. */
@Composable
fun BasketScreen(app: AppState) {
    // Prefilled from the saved customer address, or empty when there is no customer; remember
    // keeps the user's edits across recompositions of this screen.
    var address by remember { mutableStateOf(app.customer?.address ?: "") }
    // Stays null until placeOrder reports back; a non-null value opens the success dialog at the
    // end of this function.
    var done by remember { mutableStateOf<OrderResult?>(null) }

    val total = app.basketTotalP()
    val available = app.summary.totalP
    // A positive value means the wallet falls short by that many paise; zero or negative means the
    // wallet can pay for the order.
    val shortAmt = total - available

    // Sorted by id so the rows keep a stable order; any id with no matching gift in app.gifts is
    // dropped rather than shown.
    val lines = app.basket.entries
        .sortedBy { it.key }
        .mapNotNull { (id, qty) -> app.gifts.firstOrNull { it.id == id }?.let { it to qty } }

    Column(
        Modifier
            .fillMaxSize()
            .background(Brand.page)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        ScreenHeader("Your basket", onBack = { app.back() })

        // The done check lets the screen keep rendering behind the success dialog even when no
        // lines remain.
        if (lines.isEmpty() && done == null) {
            EmptyState("🛍️", "Your basket is empty",
                "Pick a gift you like and it will wait here.")
            return@Column
        }

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Panel(padding = 14.dp) {
                // A hairline goes between rows only, never above the first one.
                lines.forEachIndexed { i, (g, qty) ->
                    if (i > 0) Hairline(Modifier.padding(vertical = 10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        GiftImage(g.img, Modifier.size(58.dp).clip(RoundedCornerShape(14.dp)), 26.sp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(g.name, style = Type.body, fontWeight = FontWeight.SemiBold,
                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(Money.rupees(g.priceP) + " each", style = Type.soft)
                            Spacer(Modifier.size(6.dp))
                            // The minus action removes one of this gift through
                            // app.removeFromBasket, and the plus action adds one through
                            // app.addToBasket.
                            Stepper(qty, { app.removeFromBasket(g) }, { app.addToBasket(g) })
                        }
                        Text(Money.rupees(g.priceP * qty), style = Type.money,
                            color = Brand.blue900, fontSize = 17.sp)
                    }
                }
            }

            Panel(padding = 16.dp) {
                KeyValueRow("Basket total", Money.rupees(total), bold = true)
                KeyValueRow("In your wallet", Money.rupees(available))
                Hairline(Modifier.padding(vertical = 8.dp))
                if (shortAmt > 0) {
                    KeyValueRow("You need", Money.rupees(shortAmt) + " more",
                        bold = true, valueColor = Brand.red)
                } else {
                    // This branch is reached only when total is at most available, so the amount
                    // shown is zero or more.
                    KeyValueRow("Left after ordering", Money.rupees(available - total),
                        bold = true, valueColor = Brand.green)
                }
                Gap(6.dp)
                Text("Your gifts are paid from your wallet balance. Nothing else is charged.",
                    style = Type.soft)
            }

            Field(address, { address = it },
                "Delivery address (optional)", placeholder = "House, street, area, PIN",
                singleLine = false, maxLength = 400,
                capitalization = KeyboardCapitalization.Sentences, minLines = 3)
            Text("Leave empty if you will collect from the shop.", style = Type.soft)

            Gap(8.dp)
        }

        // Action bar
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brand.white)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // dep is in whole rupees, as the AddMoney page expects, while dpaise is the same
            // amount in paise for Money.rupees.
            if (shortAmt > 0) {
                val dep = depositNeeded(shortAmt, app.config.depositPercent, app.config.minDeposit)
                val dpaise = dep * 100
                Notice(
                    "Add ${Money.rupees(dpaise)} to your wallet. You will also get " +
                        "+${Money.percent(app.config.depositPercent)}% extra, which counts towards this order.",
                    Tone.Info,
                )
                GoldButton("Add ${Money.rupees(dpaise)}", onClick = {
                    app.open(Page.AddMoney(amount = dep))
                })
            } else {
                // The button is disabled when there are no lines and receives app.busy as its
                // loading flag; the order result is captured into done.
                PrimaryButton(
                    "Place order  ·  ${Money.rupees(total)}",
                    enabled = lines.isNotEmpty(), loading = app.busy,
                    onClick = { app.placeOrder(address) { done = it } },
                )
            }
        }
    }

    // The empty onDismissRequest means tapping outside the dialog or pressing back does nothing,
    // so the user can only leave through the two buttons.
    done?.let { res ->
        Dialog(onDismissRequest = {}) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(26.dp))
                    .background(Brand.white)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("🎉", fontSize = 52.sp)
                Text("Order placed!", style = Type.title, textAlign = TextAlign.Center)
                Text("Order no. ${res.orderNo}", style = Type.section, color = Brand.blue900)
                Text(
                    "${Money.rupees(res.totalP)} paid from your wallet. The shop will " +
                        "contact you about delivery.",
                    style = Type.soft, textAlign = TextAlign.Center,
                )
                Gap(6.dp)
                // Pops this screen first, then opens the orders page.
                PrimaryButton("See my orders", onClick = {
                    app.back()
                    app.open(Page.Orders)
                })
                TextLink("Done", onClick = { app.back() })
            }
        }
    }
}

/**
 * How much to add, in whole rupees, so the wallet covers [shortAmt] AFTER the bonus.
 * The deposit in paise plus its bonus must reach [shortAmt]; the result is at least 1 and [minDeposit].
 */
private fun depositNeeded(shortAmt: Long, percent: Double, minDeposit: Long): Long {
    // (shortAmt + 99) / 100 is Long division, so it rounds the shortfall up to whole rupees before
    // the bonus share is divided out. For example, 25050 paise at 10% gives 251, and 251 / 1.1 =
    // 228.18 rounds up to 229.
    var b = kotlin.math.ceil((shortAmt + 99) / 100 / (1.0 + percent / 100.0)).toLong()
    // Raises the estimate one rupee at a time in case the bonus from Money.bonusPaise, after its
    // own rounding, leaves the sum under the shortfall. With 229 rupees and a 2290-paise bonus,
    // 22900 + 2290 = 25190 reaches 25050, so no step is taken.
    while (b * 100 + Money.bonusPaise(b * 100, percent) < shortAmt) b += 1
    // minDeposit is compared in whole rupees, and the floor of 1 applies even when minDeposit is
    // zero or negative.
    return kotlin.math.max(b, kotlin.math.max(1L, minDeposit))
}
