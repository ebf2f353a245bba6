/*
 * Shows a gold panel with three numbered steps explaining how goals work. The bonus in step two is
 * built from cfg.goalPercent through Money.percent, so the text follows the config.
 */
package com.calbeto.gifts.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.calbeto.gifts.AppConfig
import com.calbeto.gifts.Money

/** "How it works" explainer. */
internal class HowItWorksItem(private val cfg: AppConfig) {

    @Composable
    internal fun LazyItemScope.Content() {
        Panel(fill = Brand.gold50, border = Brand.gold100) {
            Text("How it works", style = Type.section)
            Gap(6.dp)
            // All three steps are one string split by newlines, so they render in a single Text.
            Text(
                "1. Pick the gift you want.\n" +
                    "2. Add money towards it. Each deposit gets +${Money.percent(cfg.goalPercent)}% extra.\n" +
                    "3. When you are ready, order it. You can use your whole wallet, not just the saved part.",
                style = Type.body,
            )
        }
    }
}
