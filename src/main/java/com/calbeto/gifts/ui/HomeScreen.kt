/*
 * Builds the gift-wallet home screen with Jetpack Compose, reading everything from one shared
 * AppState. HomeScreen asks AppState to refresh its home data when the screen appears, then stacks
 * the sections in a lazy column. Taps either assign app.tab or call app.open with a Page, so
 * navigation is held in AppState, not here. Each invoice card keeps a local confirm flag that
 * opens a dialog, and only the dialog's Save button calls app.saveInvoice. While any save is
 * running, app.savingInvoice disables every save button and marks only the matching card as busy.
 */
package com.calbeto.gifts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbeto.gifts.AppConfig
import com.calbeto.gifts.AppState
import com.calbeto.gifts.Customer
import com.calbeto.gifts.Goal
import com.calbeto.gifts.Money
import com.calbeto.gifts.Page
import com.calbeto.gifts.PendingInvoice
import com.calbeto.gifts.Summary
import com.calbeto.gifts.Tab

import java.util.Calendar

@Composable
fun HomeScreen(app: AppState) {
    // Keyed on Unit, the effect starts once each time HomeScreen enters composition, not on every
    // recomposition, so refreshHome runs again only when the screen is left and re-entered.
    LaunchedEffect(Unit) { app.refreshHome() }
    // These values are read here and passed down, while sections that take app read its fields
    // themselves.
    val customer = app.customer
    val summary = app.summary
    val config = app.config
    LazyColumn(contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { HeaderSection(app, customer) }
        item { SummarySection(summary) }
        item { ActionTilesSection(app) }
        item { OfferSection(app, config) }
        // The pending and goals sections, header included, are left out when their lists are
        // empty. Recent activity below always shows and has its own empty text.
        if (app.pending.isNotEmpty()) item { PendingSection(app) }
        if (app.goals.isNotEmpty()) item { GoalsSection(app) }
        item { FooterSection(app, config) }
        item { HelpSection(app) }
    }
}

/**
 * Uses the device's default time zone. Hours 0 to 11 give morning, 12 to 16 afternoon and 17 to 23
 * evening, so 16:59 is afternoon and 17:00 is evening. The text is only recomputed when the header
 * recomposes.
 */
internal fun greeting(): String {
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return if (hour < 12) "Good morning" else if (hour < 17) "Good afternoon" else "Good evening"
}

@Composable
private fun ActionTile(vector: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    // Clipping comes before clickable so the ripple follows the rounded corners. The padding sits
    // inside the clickable area, so it enlarges the touch target.
    Column(modifier = modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier.size(54.dp).clip(RoundedCornerShape(18.dp)).background(Brand.gold50), contentAlignment = Alignment.Center) {
            // The icon has no description because the label below names the tile.
            Icon(vector, contentDescription = null, modifier = Modifier.size(26.dp), tint = Brand.goldDeep)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Brand.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 15.sp, maxLines = 2)
    }
}

@Composable
private fun MiniGoal(goal: Goal, onClick: () -> Unit) {
    // A fixed width lets the goals sit side by side in the horizontal scroller instead of
    // stretching to fill it.
    Panel(modifier = Modifier.width(230.dp), onClick = onClick, padding = 12.dp) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            GiftImage(goal.img, modifier = Modifier.size(46.dp).clip(RoundedCornerShape(12.dp)), fontSize = 22.sp)
            Spacer(Modifier.width(10.dp))
            // Weight gives this column the width left after the image, which lets the one-line
            // name end in an ellipsis instead of pushing the row wider.
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                Text(goal.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Type.body)
                Text("${Money.rupees(goal.savedP)} of ${Money.rupees(goal.targetP)}", maxLines = 1, style = Type.soft)
            }
        }
        Gap(10.dp)
        ProgressBar(goal.fraction)
    }
}

@Composable
private fun InvoiceGiftCard(app: AppState, invoice: PendingInvoice) {
    // Each card remembers its own confirm flag, so opening one card's dialog does not affect the
    // others.
    var confirm by remember { mutableStateOf(false) }
    val bonusP = invoice.saveBonusP
    val pct = Money.percent(app.config.savePercent)
    Panel(padding = 16.dp) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                Text("Invoice ${invoice.invoiceNo}", fontWeight = FontWeight.SemiBold, style = Type.body)
                // The extra line shows only when extraP is above zero, and the note is added after
                // a colon only when it is not blank.
                if (invoice.extraP > 0) Text("includes ${Money.rupees(invoice.extraP)} extra" + (if (invoice.extraNote.isNotBlank()) ": ${invoice.extraNote}" else ""), style = Type.soft)
            }
            Text(Money.rupees(invoice.giftP), color = Brand.blue900, fontSize = 20.sp, style = Type.money)
        }
        // Both tests must pass. A saveable invoice with a bonus of zero shows the plain
        // choose-gifts text instead of the save offer.
        if (invoice.canSave && bonusP > 0) {
            Gap(12.dp)
            Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brand.gold50).padding(horizontal = 14.dp, vertical = 12.dp), contentAlignment = Alignment.TopStart) {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Save it and get $pct% extra", color = Brand.goldDeep, fontWeight = FontWeight.Bold, style = Type.body)
                    // For giftP 50000 and bonusP 2500, the line shows both parts and their sum
                    // 52500, each formatted by Money.rupees.
                    Text("${Money.rupees(invoice.giftP)} + ${Money.rupees(bonusP)} bonus = ${Money.rupees(invoice.giftP + bonusP)} in your wallet for your next purchase. It never expires.", style = Type.soft)
                }
            }
            Gap(12.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { OutlineButton("Use now", onClick = { app.tab = Tab.Gifts }) }
                // The button is enabled only while no invoice is being saved, and it shows busy
                // only on the card whose invoiceNo equals savingInvoice. While invoice A saves,
                // B's button is disabled but not spinning. A tap only opens the dialog.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { GoldButton("Save +$pct%", onClick = { confirm = true }, enabled = app.savingInvoice == null, busy = app.savingInvoice == invoice.invoiceNo) }
            }
        } else {
            Gap(8.dp)
            Text("This is already part of your wallet total. Choose gifts any time.", style = Type.soft)
            Gap(10.dp)
            OutlineButton("Choose gifts", onClick = { app.tab = Tab.Gifts })
        }
    }
    // The confirm flag is cleared before saveInvoice is called, so the dialog closes on the tap.
    // The title and text repeat the card's sum and percent so the amounts match.
    if (confirm) AlertDialog(onDismissRequest = { confirm = false }, confirmButton = { TextButton(onClick = { confirm = false; app.saveInvoice(invoice) }) { Text("Save") } }, dismissButton = { TextButton(onClick = { confirm = false }) { Text("Not now") } }, title = { Text("Save ${Money.rupees(invoice.giftP + bonusP)} for later?") }, text = { Text("Invoice ${invoice.invoiceNo}: ${Money.rupees(invoice.giftP)} gift value + ${Money.rupees(bonusP)} bonus ($pct%) goes into your wallet and never expires. Spend it on gifts whenever you like. Gift money cannot be withdrawn to the bank.") })
}

// ---- the home sections, top to bottom ----------------------------------

@Composable
private fun HeaderSection(app: AppState, customer: Customer?) {
    // Without a customer, the name line renders as an empty string, so the layout keeps its shape.
    Column(Modifier.padding(top = 16.dp)) {
        Text(greeting() + ",", style = Type.soft)
        Text(customer?.firstName ?: "", style = Type.title)
        Text(app.config.shopName, style = Type.label)
    }
}

@Composable
private fun SummarySection(summary: Summary) {
    // The notches of the ticket mark the line between the total and its parts.
    Column(
        Modifier.fillMaxWidth().clip(TicketShape(24.dp, 10.dp, 58.dp))
            .background(Brush.linearGradient(listOf(Brand.blue900, Brand.blue600))).padding(20.dp),
    ) {
        Text("YOUR WALLET", color = Brand.gold100, style = Type.label)
        // The parts below are shown as given; nothing here checks that they add up to the total.
        Text(Money.rupees(summary.totalP), color = Brand.white, fontSize = 36.sp, style = Type.money)
        Text("to spend on gifts", color = Brand.white.copy(alpha = 0.8f), style = Type.soft)
        Spacer(Modifier.height(28.dp))
        // The three parts have equal weight, so each gets a third of the width whatever its
        // amount.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            SummaryPart("Your money", summary.cashP, Modifier.weight(1f))
            SummaryPart("Gift & bonus", summary.giftP, Modifier.weight(1f))
            SummaryPart("Pending", summary.pendingP, Modifier.weight(1f))
        }
    }
}

@Composable
private fun SummaryPart(label: String, paise: Long, modifier: Modifier) {
    Column(modifier) {
        Text(label, color = Brand.white.copy(alpha = 0.75f), fontSize = 12.sp)
        // A single line keeps the three columns level, and a long amount is cut rather than
        // wrapped.
        Text(Money.rupees(paise), color = Brand.white, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1)
    }
}

@Composable
private fun ActionTilesSection(app: AppState) {
    // Four tiles of equal weight share the row. Gifts switches the tab, while the other three open
    // a Page.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ActionTile(Icons.Default.Add, "Add money", Modifier.weight(1f)) { app.open(Page.AddMoney()) }
        ActionTile(Icons.Default.ShoppingCart, "Gifts", Modifier.weight(1f)) { app.tab = Tab.Gifts }
        ActionTile(Icons.AutoMirrored.Filled.Send, "Withdraw", Modifier.weight(1f)) { app.open(Page.Withdraw) }
        ActionTile(Icons.Default.Share, "Refer & earn", Modifier.weight(1f)) { app.open(Page.Refer) }
    }
}

@Composable
private fun OfferSection(app: AppState, config: AppConfig) {
    Panel(fill = Brand.gold50, border = Brand.gold100) {
        // This offer uses depositPercent, while the invoice cards use savePercent.
        Text("Get +${Money.percent(config.depositPercent)}% extra", color = Brand.goldDeep, style = Type.section)
        Text("Every rupee you add to your wallet earns a bonus for gifts.", style = Type.soft)
        Gap(12.dp)
        GoldButton("Add money now", { app.open(Page.AddMoney()) })
    }
}

@Composable
private fun PendingSection(app: AppState) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("Gifts from your invoices")
        // The cards are composed in a plain loop inside one lazy item, so all of them are laid out
        // together rather than lazily.
        app.pending.forEach { InvoiceGiftCard(app, it) }
    }
}

@Composable
private fun GoalsSection(app: AppState) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("Your goals")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The value returned by OpenAddMoney for each goal is passed to MiniGoal as its click
            // handler.
            app.goals.forEach { MiniGoal(it, OpenAddMoney(app, it)) }
        }
    }
}

@Composable
private fun FooterSection(app: AppState, config: AppConfig) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Recent activity", Modifier.weight(1f), style = Type.section)
            // See all moves to the Wallet tab instead of opening a page.
            TextLink("See all", { app.tab = Tab.Wallet })
        }
        Panel(padding = 14.dp) {
            if (app.recent.isEmpty()) Text("Nothing yet. Your wallet's movements will show here.", style = Type.soft)
            // A Hairline is drawn only before rows after the first, so n entries get n − 1
            // dividers.
            app.recent.forEachIndexed { i, entry ->
                if (i > 0) Hairline()
                LedgerRow(entry)
            }
        }
        Text("Gift money at ${config.shopName} never expires.", Modifier.fillMaxWidth(), style = Type.soft, textAlign = TextAlign.Center)
    }
}

@Composable
private fun HelpSection(app: AppState) {
    // Only digits are kept, so "+1 (555) 010-2030" becomes "15550102030", which has 11 digits and
    // passes the check below.
    val phone = app.config.whatsapp.filter { it.isDigit() }
    // With fewer than 10 digits, including an empty setting, the help panel is left out entirely.
    // The return comes before the context is read.
    if (phone.length < 10) return
    val ctx = LocalContext.current
    // The message carries the customer's mobile number, or empty brackets when there is no
    // customer.
    Panel(onClick = { openWhatsApp(ctx, phone, "Hello, I need help with my gift wallet (${app.customer?.mobile ?: ""}).") }) {
        Text("Need help? 💬", style = Type.section)
        Text("Chat with the shop on WhatsApp.", style = Type.soft)
    }
}
