/*
 * Shows the wallet ledger as one padded panel in a lazy column, with a button that loads older
 * entries while app.ledgerMore is set.
 */
package com.calbeto.gifts.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.calbeto.gifts.AppState

@Composable
internal fun WalletScreen(app: AppState) = LazyColumn {
    item {
        Panel(padding = 14.dp) {
            // Hairlines go only between rows, so three entries get two and an empty ledger draws
            // none.
            app.ledger.forEachIndexed { i, entry ->
                if (i > 0) Hairline()
                LedgerRow(entry)
            }
            if (app.ledgerMore) {
                Gap(8.dp)
                OutlineButton("Show older", { app.loadWallet(true) })
            }
        }
    }
}
