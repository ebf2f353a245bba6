/*
 * Picks what the logged-in user sees from AppState: while app.stack holds a page, its top page
 * fills the screen with no tab bar; with the stack empty, a Scaffold shows the current tab above a
 * bottom bar. All navigation is state in AppState: the bar sets app.tab, and the header arrows and
 * system back both go through app.back(). The shell also turns app.toasts into Android toasts for
 * as long as it is composed.
 */
package com.calbeto.gifts.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.gifts.AppState
import com.calbeto.gifts.Page
import com.calbeto.gifts.Tab

// =====================================================================
//  MainShell: the logged-in app. Five tabs in a bottom bar; a page opened
//  from them (app.stack) covers the tabs until back.
// =====================================================================

@Composable
fun MainShell(app: AppState) {
    // The context is read here so the toast collector below has one to show toasts with.
    val ctx = LocalContext.current
    // Every one-shot message the app state raises is shown here.
    LaunchedEffect(app) { app.toasts.collect { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() } }
    // Back closes the top page, else returns to Home; on Home the activity closes as usual.
    BackHandler(enabled = app.stack.isNotEmpty() || app.tab != Tab.Home) { app.back() }

    // The last page pushed is the one shown; an empty stack gives null and the tabs.
    when (val page = app.stack.lastOrNull()) {
        Page.Orders -> OrdersScreen(app)
        Page.Basket -> BasketScreen(app)
        is Page.AddMoney -> AddMoneyScreen(app, page)
        Page.Withdraw -> WithdrawScreen(app)
        Page.Refer -> ReferScreen(app)
        // The Scaffold's inner padding is applied and then consumed, so screens inside that pad
        // for window insets do not add the bottom bar's space a second time.
        null -> Scaffold(containerColor = Brand.page, bottomBar = { TabBar(app) }) { inner ->
            Box(Modifier.fillMaxSize().padding(inner).consumeWindowInsets(inner)) {
                when (app.tab) {
                    // Home shows a spinner until its first load finishes.
                    Tab.Home -> if (app.homeLoaded) HomeScreen(app) else LoadingBox()
                    Tab.Gifts -> GiftsScreen(app)
                    Tab.Wallet -> {
                        // This effect lives inside the Wallet branch, so loadWallet runs each time
                        // that branch enters composition: on every switch to Wallet, and again
                        // after a stacked page closes back onto it, since the whole Scaffold
                        // leaves composition while a page is shown.
                        LaunchedEffect(Unit) { app.loadWallet() }
                        WalletScreen(app)
                    }
                    Tab.Goals -> GoalsScreen(app)
                    Tab.Me -> ProfileScreen(app)
                }
            }
        }
    }
}

@Composable
private fun TabBar(app: AppState) {
    NavigationBar(containerColor = Brand.white, tonalElevation = 0.dp) {
        // The bar shows the tabs in the enum's declared order.
        Tab.entries.forEach { t ->
            val (mark, label) = when (t) {
                // There is no else here, so a new Tab needs a mark and label here before the code
                // compiles.
                Tab.Home -> "🏠" to "Home"
                Tab.Gifts -> "🎁" to "Gifts"
                Tab.Wallet -> "👛" to "Wallet"
                Tab.Goals -> "🎯" to "Goals"
                Tab.Me -> "🙂" to "Me"
            }
            NavigationBarItem(
                selected = app.tab == t,
                onClick = { app.tab = t },
                icon = { Text(mark, fontSize = 20.sp) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(indicatorColor = Brand.gold100,
                    selectedTextColor = Brand.blue900, unselectedTextColor = Brand.inkSoft),
            )
        }
    }
}
