/*
 * Renders the gift shop from AppState. GiftsScreen reloads the gift list on entry and filters it
 * by a search word and an optional wallet limit. It lays the matches out as a two-column grid of
 * GiftCard items, and pins a basket bar over the bottom while the basket holds anything. Tapping a
 * card stores that gift in local selected state, which shows GiftDetail as a dialog; closing the
 * dialog clears it. Every basket change goes through addToBasket and removeFromBasket, and
 * quantities are read back from app.basket by gift id, so the cards, the bar and the dialog all
 * show the same counts.
 */
package com.calbeto.gifts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calbeto.gifts.AppState
import com.calbeto.gifts.Gift
import com.calbeto.gifts.Money
import com.calbeto.gifts.Page
import com.calbeto.gifts.Tab

// ---------------------------------------------------------------------------
// Gifts screen: a searchable two-column grid of gifts, a basket bar at the
// bottom, and a dialog with the details of the tapped gift.
// ---------------------------------------------------------------------------

@Composable
fun GiftsScreen(app: AppState) {
    // LaunchedEffect keyed on Unit runs once each time the screen enters composition, not on every
    // recomposition, so force = true is passed on each visit rather than on each redraw.
    LaunchedEffect(Unit) { app.loadGifts(force = true) }

    // These three values are held with remember only, so they reset when the screen leaves
    // composition and are not kept across configuration changes.
    var query by remember { mutableStateOf("") }
    var withinWallet by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Gift?>(null) }
    // The wallet total is read on every recomposition and is compared directly with each gift's
    // priceP, both here and in the cards and dialog.
    val total = app.summary.totalP

    // Because && binds tighter than ||, a gift is dropped when a non-blank query is not in its
    // name, or when the wallet filter is on and the price exceeds the total. For example, query "
    // tea " is trimmed to "tea" and matches "Green Tea"; with the filter on and a total of 500, a
    // gift priced 600 is hidden while one priced exactly 500 stays.
    val list = app.gifts.filter { g ->
        !(query.isNotBlank() && !g.name.contains(query.trim(), ignoreCase = true) ||
            withinWallet && g.priceP > total)
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Title and how much the wallet has to spend.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight takes all spare width, which pushes the wallet badge to the right
                    // edge.
                    Text("Gifts", Modifier.weight(1f), style = Type.title)
                    Text(
                        "${Money.rupees(total)} to spend",
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(Brand.gold50)
                            .border(1.dp, Brand.gold100, RoundedCornerShape(50))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color(0xFF7A4A00),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // take(40) caps the query at 40 characters, so a longer paste is cut rather than
                // rejected.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it.take(40) },
                    placeholder = { Text("Search gifts") },
                    leadingIcon = { Text("🔎") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                )
                // "Within my wallet" only shows gifts priced at or below the wallet total.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both chips drive one boolean, so exactly one of them is always shown as
                    // selected.
                    Chip("All", !withinWallet) { withinWallet = false }
                    Chip("Within my wallet", withinWallet) { withinWallet = true }
                }
            }

            when {
                // Loading is checked first, so the empty state never flashes while the list is
                // still unloaded. After loading, the empty state tells an empty shop apart from a
                // search or filter that hides every gift.
                !app.giftsLoaded -> LoadingBox()
                list.isEmpty() -> EmptyState(
                    mark = "🎁",
                    title = if (app.gifts.isEmpty()) "No gifts right now" else "Nothing matches",
                    body = if (app.gifts.isEmpty()) "The shop is adding new gifts. Please check back soon." else "Try another word, or show all gifts.",
                )
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = if (app.basketCount() > 0) 96.dp else 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Gift ids are used as lazy-grid keys, so each card keeps its identity as
                    // filtering changes; the grid requires these keys to be unique.
                    items(list, key = { it.id }) { g ->
                        GiftCard(
                            gift = g,
                            qty = app.basket[g.id] ?: 0,
                            affordable = g.priceP <= total,
                            onOpen = { selected = g },
                            onAdd = { app.addToBasket(g) },
                            onRemove = { app.removeFromBasket(g) },
                        )
                    }
                }
            }
        }

        // The basket bar opens the Basket page.
        val n = app.basketCount()
        // The bar is declared after the Column inside the Box, so it draws on top of the grid. The
        // grid's 96dp bottom padding, used while the basket count is above zero, lets the last row
        // scroll clear of the bar.
        if (n > 0) {
            Row(
                Modifier.align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Brand.blue900)
                    .clickable { app.open(Page.Basket) }
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("🛍️", fontSize = 20.sp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // Uses the singular only for exactly one gift; for example, 3 shows "3 gifts".
                    Text(if (n == 1) "1 gift" else "$n gifts", color = Brand.white, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // This is the basket's own total from basketTotalP, not the wallet total shown
                    // in the header.
                    Text(Money.rupees(app.basketTotalP()), color = Brand.gold100, fontSize = 13.sp)
                }
                Text("View basket  ›", color = Brand.gold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // The dialog sits outside the Box and shows while selected is non-null. Its qty is read again
    // from app.basket on each recomposition, so stepper taps in the dialog update at once. The
    // gift itself is the object captured at tap time.
    selected?.let { g ->
        GiftDetail(g, app, qty = app.basket[g.id] ?: 0, onClose = { selected = null })
    }
}

/**
 * Draws one grid card. Tapping anywhere outside the add control calls onOpen. The caller supplies
 * the basket quantity and whether the wallet covers the price.
 */
@Composable
internal fun GiftCard(
    gift: Gift,
    qty: Int,
    affordable: Boolean,
    onOpen: () -> Unit,
    onAdd: () -> Unit,
    onRemove: () -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        Modifier.clip(shape).background(Brand.white).border(1.dp, Brand.line, shape).clickable(onClick = onOpen)
    ) {
        Box {
            GiftImage(gift.img, Modifier.fillMaxWidth().aspectRatio(1.05f))
            // Out of stock takes precedence over the low-stock pill. A null stock shows no count.
            // For example, stock 3 shows "Only 3 left", while stock 6 shows nothing.
            if (!gift.inStock) {
                // Out-of-stock gifts stay visible behind a faded overlay.
                Box(
                    Modifier.matchParentSize().background(Brand.white.copy(alpha = 0.72f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Pill("Out of stock", Brand.ink, Brand.white)
                }
            } else if (gift.stock != null && gift.stock <= 5) {
                Pill(
                    "Only ${gift.stock} left",
                    Brand.red50,
                    Brand.red,
                    Modifier.align(Alignment.TopStart).padding(8.dp),
                )
            }
        }
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            // minLines and maxLines are both 2, so every name takes the same height and prices
            // line up across each row.
            Text(
                gift.name,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                minLines = 2,
                style = Type.body,
            )
            Spacer(Modifier.height(4.dp))
            Text(Money.rupees(gift.priceP), color = Brand.blue900, fontSize = 20.sp, maxLines = 1, style = Type.money)
            Spacer(Modifier.height(8.dp))
            // Once the gift is in the basket, the stepper replaces the add control whether or not
            // the gift is still in stock. Before that, the add label only takes clicks when the
            // gift is in stock.
            if (qty > 0) {
                Stepper(qty, onRemove, onAdd)
            } else {
                Text(
                    if (gift.inStock) "Add  +" else "Unavailable",
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(if (gift.inStock) Brand.gold else Brand.line)
                        .clickable(enabled = gift.inStock, onClick = onAdd)
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    color = Brand.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The caller sets affordable to price <= total, so a price equal to the wallet total
            // gets no hint. Out-of-stock gifts never show it.
            if (!affordable && gift.inStock) {
                Spacer(Modifier.height(6.dp))
                Text("Add money to afford", color = Brand.inkFaint, fontSize = 11.sp, style = Type.soft)
            }
        }
    }
}

/**
 * Shows the full details of one gift in a dialog. With usePlatformDefaultWidth off, the dialog
 * spans the screen width less 20dp on each side. verticalScroll keeps long descriptions reachable.
 */
@Composable
private fun GiftDetail(g: Gift, app: AppState, qty: Int, onClose: () -> Unit) {
    val total = app.summary.totalP
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.padding(horizontal = 20.dp).fillMaxWidth().clip(RoundedCornerShape(26.dp))
                .background(Brand.white)
                .verticalScroll(rememberScrollState())
        ) {
            GiftImage(g.img, Modifier.fillMaxWidth().aspectRatio(1.25f), 64.sp)
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(g.name, style = Type.title)
                Text(Money.rupees(g.priceP), color = Brand.blue900, fontSize = 30.sp, style = Type.money)
                if (g.desc.isNotBlank()) {
                    Text(g.desc, color = Brand.inkSoft, style = Type.body)
                }
                if (!g.inStock) {
                    Notice("This gift is out of stock right now.", Tone.Warn)
                } else if (g.stock != null && g.stock <= 5) {
                    Notice("Only ${g.stock} left.", Tone.Warn)
                }
                // Tell how much is missing when the wallet can't cover the price.
                if (g.priceP > total) {
                    // For example, with a wallet of 300 and a price of 450, this asks for 150
                    // more, both formatted by Money.rupees.
                    Notice(
                        "Your wallet has ${Money.rupees(total)}. Add ${Money.rupees(g.priceP - total)} more to order this.",
                        Tone.Info,
                    )
                }
                Gap(2.dp)
                if (g.inStock) {
                    // Adding the first unit closes the dialog. Once the gift is in the basket, the
                    // stepper changes the quantity and leaves the dialog open.
                    if (qty == 0) {
                        GoldButton("Add to basket", {
                            app.addToBasket(g)
                            onClose()
                        })
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("In your basket", Modifier.weight(1f), style = Type.body)
                            Stepper(qty, { app.removeFromBasket(g) }, { app.addToBasket(g) })
                        }
                    }
                }
                // The goal option is offered whatever the stock or wallet state. Its click creates
                // the goal for this gift id, clears selected to close the dialog, then switches
                // the tab to Goals.
                OutlineButton(
                    "Save for this  (+${Money.percent(app.config.goalPercent)}% on deposits)",
                    {
                        app.createGoal(g.id)
                        onClose()
                        app.tab = Tab.Goals
                    },
                )
                TextLink("Close", onClose, Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }
}
