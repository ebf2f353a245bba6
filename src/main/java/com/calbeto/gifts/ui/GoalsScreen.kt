/*
 * Shows the user's savings goals as a scrollable list, with a dialog for starting a goal from an
 * in-stock gift and a confirmation before one is removed. GoalsScreen loads goals and gifts when
 * it is first shown, then reads them from AppState to build the list. Each goal becomes a GoalCard
 * whose buttons run callbacks built from OpenAddMoney, GoalsBasketAction or a local removal state.
 * Two remembered values, showPicker and removing, decide which dialog sits over the list.
 * GiftPicker works out which gifts can still become goals and passes the chosen id back, and
 * GoalsScreen then calls createGoal.
 */
package com.calbeto.gifts.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.calbeto.gifts.AppState
import com.calbeto.gifts.Gift
import com.calbeto.gifts.Goal
import com.calbeto.gifts.Money

@Composable
fun GoalsScreen(app: AppState) {
    // Keyed on Unit, so both loads run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { app.loadGoals(); app.loadGifts() }
    var showPicker by remember { mutableStateOf(false) }
    // Holds the goal waiting for confirmation, so the dialog knows which id to cancel. Null means
    // no dialog is shown.
    var removing by remember { mutableStateOf<Goal?>(null) }
    val config = app.config

    LazyColumn(
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { Text("Your goals", style = Type.section) }
        item {
            Notice("Add money to a goal and get +${Money.percent(config.goalPercent)}% extra.", Tone.Good)
        }
        item { GoldButton("Start a new goal", { showPicker = true }) }
        item { with(HowItWorksItem(config)) { Content() } }
        // The empty state is an extra item after the header items, so the title, notice and start
        // button stay visible when there are no goals.
        if (app.goals.isEmpty()) {
            item { EmptyState("🎯", "No goals yet", "Pick a gift and save towards it.") }
        }
        // Keying by goal id keeps each card attached to its own goal when goals are added, removed
        // or reordered.
        items(app.goals, key = { it.id }) { goal ->
            GoalCard(
                goal = goal,
                onAdd = OpenAddMoney(app, goal),
                onOrder = GoalsBasketAction(app, goal),
                onRemove = { removing = goal },
            )
        }
    }

    if (showPicker) {
        // The picker flag is cleared before createGoal runs, so the dialog is hidden in the same
        // recomposition.
        GiftPicker(app = app, onPick = { giftId -> showPicker = false; app.createGoal(giftId) }, onClose = { showPicker = false })
    }

    // Remove cancels the goal by id and clears the state. Keep or an outside dismiss only clears
    // it, so the goal is left unchanged.
    removing?.let { g ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = { TextButton(onClick = { app.cancelGoal(g.id); removing = null }) { Text("Remove") } },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("Keep") } },
            title = { Text("Remove goal?") },
            text = { Text("Your saved money stays safe in your wallet.") },
        )
    }
}

@Composable
fun GoalCard(goal: Goal, onAdd: () -> Unit, onOrder: () -> Unit, onRemove: () -> Unit) {
    // Only the exact status "achieved" counts as reached. Any other value is treated as a goal
    // still in progress.
    val reached = goal.status == "achieved"
    Panel(padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GiftImage(goal.img, Modifier.size(64.dp).clip(RoundedCornerShape(16.dp)), 28.sp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(goal.name, style = Type.section, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(Money.rupees(goal.targetP), color = Brand.blue900, fontSize = 18.sp, style = Type.money)
            }
            if (reached) Pill("Ordered 🎉", Brand.green50, Brand.green)
        }
        Gap(12.dp)
        ProgressBar(goal.fraction)
        Gap(6.dp)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(
                "${Money.rupees(goal.savedP)} saved",
                modifier = Modifier.weight(1f),
                style = Type.body,
                fontWeight = FontWeight.SemiBold,
            )
            if (!reached) Text("${Money.rupees(goal.remainingP)} to go", style = Type.soft)
        }

        // A reached goal shows only its image, progress and saved amount, with no action buttons
        // and no remove link.
        if (!reached) {
            // There are three cases. Covered and available shows a good notice and both buttons.
            // Unavailable shows a warning and only the add button. Available but not covered shows
            // no notice and only the add button.
            if (goal.walletCovers && goal.available) {
                Gap(10.dp)
                Notice("Your wallet already covers this gift. You can order it now!", Tone.Good)
            } else if (!goal.available) {
                Gap(10.dp)
                Notice("This gift is not available at the moment. Your saved money is safe in your wallet.", Tone.Warn)
            }
            Gap(12.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // When the wallet covers an available gift, ordering becomes the main gold
                    // button and adding money moves to the outline button beside it.
                    if (goal.walletCovers && goal.available) GoldButton("Order now", onOrder)
                    else GoldButton("Add +${Money.percent(goal.bonusPercent)}%", onAdd)
                }
                if (goal.walletCovers && goal.available) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { OutlineButton("Add money", onAdd) }
                }
            }
            TextLink("Remove goal", onRemove, color = Brand.inkSoft)
        }
    }
}

@Composable
private fun GiftPicker(app: AppState, onPick: (Long) -> Unit, onClose: () -> Unit) {
    // Only active goals block a gift, so a gift whose goal is no longer active can be picked
    // again.
    val takenIds = app.goals.filter { it.isActive }.map { it.giftId }.toSet()
    val choices: List<Gift> = app.gifts.filter { it.inStock && it.id !in takenIds }

    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Brand.white)
                .padding(vertical = 18.dp),
        ) {
            Text("Which gift do you want?", style = Type.section, modifier = Modifier.padding(horizontal = 20.dp))
            Gap(8.dp)
            // Loading is checked first, so an empty choice list before the gifts arrive shows
            // LoadingBox instead of the empty message.
            when {
                !app.giftsLoaded -> LoadingBox()
                choices.isEmpty() -> EmptyState("🎁", "No gifts to choose", "All available gifts are already goals, or none are in stock.")
                else -> LazyColumn(modifier = Modifier.height(380.dp), contentPadding = PaddingValues(horizontal = 12.dp)) {
                    // Rows are addressed by index, but each row is keyed by gift id.
                    // GiftPickerItem gets the whole list and onPick and renders row i.
                    items(choices.size, key = { choices[it].id }) { i -> with(GiftPickerItem(choices, onPick)) { Content(i) } }
                }
            }
            Gap(6.dp)
            TextLink("Cancel", onClose, modifier = Modifier.padding(horizontal = 12.dp))
        }
    }
}
