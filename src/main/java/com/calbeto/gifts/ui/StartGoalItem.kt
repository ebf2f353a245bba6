package com.calbeto.gifts.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Button that starts a new goal by setting [picking]. */
internal class StartGoalItem(private val picking: MutableState<Boolean>) {

    @Composable
    internal fun LazyItemScope.Content() {
        // This button only ever sets picking to true; it never clears it.
        GoldButton("Start a new goal", { picking.value = true })
    }
}
