/*
 * Draws the refer-and-earn screen from the shared AppState: it asks for referral data once when
 * the screen is first shown, then reads the customer, the config percent and shop name, and the
 * referral totals and rewards to lay out cards. The share button builds a plain-text ACTION_SEND
 * intent from the customer's name and mobile and opens it through a chooser. A toast is shown if
 * no chooser can open. The private Step helper draws each numbered line of the how-it-works card.
 */
package com.calbeto.gifts.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbeto.gifts.AppState
import com.calbeto.gifts.Dates
import com.calbeto.gifts.Money

/**
 * Refer & earn: share the registered name + mobile, and see friends + earnings.
 */
@Composable
fun ReferScreen(app: AppState) {
    // Keyed on Unit, this block runs once when the screen enters composition and not again on
    // recomposition. It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { app.loadReferral() }
    val context = LocalContext.current
    val customer = app.customer
    // Computed once per composition so the headline and the description below show the same
    // figure.
    val pct = Money.percent(app.config.referralPercent)
    val referral = app.referral

    val shopName = app.config.shopName

    fun shareCode() {
        val text = "Shop at $shopName and get gifts on every purchase! " +
            "Tell them I referred you: ${customer?.name ?: ""} (${customer?.mobile ?: ""})."
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        try {
            // The chooser makes the user pick an app every time. startActivity throws if nothing
            // can handle the intent, and the catch turns that into a toast so the screen does not
            // crash.
            context.startActivity(Intent.createChooser(send, "Share"))
        } catch (e: Exception) {
            app.toast("Could not open sharing.")
        }
    }

    Column(
        Modifier.fillMaxSize().background(Brand.page).navigationBarsPadding(),
    ) {
        ScreenHeader("Refer & earn", onBack = { app.back() })
        // weight(1f) gives this scrolling column only the height left below the header, so the
        // header stays put while the cards scroll.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Headline card
            Panel(fill = Brand.blue900, border = Brand.blue900, padding = 22.dp) {
                Text("🤝", fontSize = 40.sp)
                Gap(6.dp)
                Text("Earn $pct% of your friend's gift value", color = Brand.white, style = Type.title)
                Gap(6.dp)
                Text(
                    "When a friend you refer shops at $shopName and gets an invoice gift, " +
                        "$pct% of that gift goes straight into your wallet.",
                    color = Brand.white.copy(alpha = .85f), style = Type.body,
                )
            }

            // How it works
            Panel {
                Text("How it works", style = Type.section)
                Gap(8.dp)
                Step("1", "Share your name and mobile number with your friend.")
                // Falls back to "me" when there is no customer, so the step still reads as a
                // sentence.
                Step("2", "When they shop, they tell the shop: \"Referred by ${customer?.name ?: "me"}\".")
                Step("3", "The shop selects you at billing. Your reward arrives in your wallet, and your friend keeps the rest.")
            }

            // Your referral details / share
            Panel(fill = Brand.gold50, border = Brand.gold100) {
                Text("YOUR REFERRAL DETAILS", style = Type.label)
                Gap(4.dp)
                Text(customer?.name ?: "", style = Type.section)
                // The "+91" prefix is fixed text in front of the stored mobile. With no customer,
                // only the prefix shows.
                Text("+91 ${customer?.mobile ?: ""}", style = Type.body)
                Gap(12.dp)
                GoldButton("Share with a friend", onClick = { shareCode() })
            }

            // Stats
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both boxes take weight 1f, so the two stat cards split the row width equally.
                Box(Modifier.weight(1f)) {
                    Panel {
                        Text("FRIENDS", style = Type.label)
                        Text(referral.friends.toString(), color = Brand.blue900, style = Type.money, fontSize = 30.sp)
                    }
                }
                Box(Modifier.weight(1f)) {
                    Panel {
                        Text("YOU EARNED", style = Type.label)
                        // maxLines = 1 keeps a large amount on a single line instead of wrapping
                        // and making this card taller than the friends card.
                        Text(
                            Money.rupees(referral.earnedP),
                            color = Brand.green, style = Type.money, fontSize = 30.sp,
                            maxLines = 1,
                        )
                    }
                }
            }

            // Reward history
            if (referral.list.isNotEmpty()) {
                // Reached only when there is at least one reward, so an empty history draws no
                // "Rewards" header at all.
                SectionHeader("Rewards")
                Panel(padding = 14.dp) {
                    // A divider is drawn before every row except the first, so n rewards get n − 1
                    // hairlines. For example, three rewards get two.
                    referral.list.forEachIndexed { i, r ->
                        if (i > 0) Hairline(Modifier.padding(vertical = 10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // A note that is empty or only whitespace shows as "Referral
                                // reward".
                                Text(r.note.ifBlank { "Referral reward" }, style = Type.body, fontWeight = FontWeight.SemiBold)
                                Text(Dates.friendly(r.createdAt), style = Type.soft)
                            }
                            Text(Money.signed(r.amountP), color = Brand.green, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            Gap(8.dp)
        }
    }
}

/**
 * Draws label n inside a 26 dp blue circle, with the text beside it.
 */
@Composable
private fun Step(n: String, text: String) {
    Row(
        Modifier.padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.size(26.dp).clip(CircleShape).background(Brand.blue900),
            contentAlignment = Alignment.Center,
        ) {
            Text(n, color = Brand.white, fontWeight = FontWeight.Bold,
                fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        // weight(1f) makes the text take the row width left after the circle, so long steps wrap
        // instead of pushing the circle aside.
        Text(text, modifier = Modifier.padding(start = 12.dp).weight(1f), style = Type.body)
    }
}
