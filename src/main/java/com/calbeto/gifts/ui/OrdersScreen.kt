/*
 * Shows the order history: on entering composition it asks AppState to load orders, then renders a
 * loading box until ordersLoaded is true, an empty state for an empty list, or a lazy list of
 * order cards. Each card maps the status string to a label and colours, lists item lines with
 * their totals, then the order total and any delivery address. The header's back action calls
 * app.back().
 */
package com.calbeto.gifts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calbeto.gifts.AppState
import com.calbeto.gifts.Dates
import com.calbeto.gifts.Money
import com.calbeto.gifts.Order

@Composable
fun OrdersScreen(app: AppState) {
    // Keyed on Unit, so the load is launched once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { app.loadOrders() }

    Column(Modifier.fillMaxSize().background(Brand.page).navigationBarsPadding()) {
        ScreenHeader("My orders", onBack = { app.back() })

        // Branches are checked in order, so the loading box wins while ordersLoaded is false, even
        // if orders already holds entries.
        when {
            !app.ordersLoaded -> LoadingBox()
            app.orders.isEmpty() ->
                EmptyState("📦", "No orders yet", "Gifts you order will be listed here.")
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp, 6.dp, 16.dp, 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by id keeps each card tied to its order as the list changes; two orders
                // sharing an id would make LazyColumn throw.
                items(app.orders, key = { it.id }) { OrderCard(it) }
            }
        }
    }
}

@Composable
private fun OrderCard(order: Order) {
    // Any status other than the three listed, unknown or misspelt included, shows as Placed; the
    // Triple holds label, background and foreground in Pill's order.
    val statusMeta = when (order.status) {
        "delivered" -> Triple("Delivered", Brand.green50, Brand.green)
        "cancelled" -> Triple("Cancelled", Brand.red50, Brand.red)
        "packed" -> Triple("Packed", Brand.blue50, Brand.blue900)
        else -> Triple("Placed", Brand.gold50, Color(0xFF7A4A00))
    }

    Panel(padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Order ${order.orderNo}", fontWeight = FontWeight.Bold, style = Type.body)
                Text(Dates.friendly(order.createdAt), style = Type.soft)
            }
            Pill(statusMeta.first, statusMeta.second, statusMeta.third)
        }

        Gap(8.dp)
        Hairline()
        Gap(8.dp)

        order.items.forEach { item ->
            Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                Text("${item.qty} × ${item.name}", modifier = Modifier.weight(1f), style = Type.body)
                Text(Money.rupees(item.totalP), fontWeight = FontWeight.SemiBold, style = Type.body)
            }
        }

        Gap(6.dp)
        Hairline()
        Gap(6.dp)

        Row(verticalAlignment = Alignment.Top) {
            Text("Paid from wallet", modifier = Modifier.weight(1f), color = Brand.inkSoft, style = Type.body)
            Text(Money.rupees(order.totalP), color = Brand.blue900, fontSize = 18.sp, style = Type.money)
        }

        // An empty or spaces-only address skips both the gap and the line.
        if (order.address.isNotBlank()) {
            Gap(6.dp)
            Text("Deliver to: ${order.address}", style = Type.soft)
        }
    }
}
