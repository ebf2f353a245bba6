/*
 * A no-argument function object that, when invoked, opens the add-money page for the held goal's
 * id through app.open.
 */
package com.calbeto.gifts.ui

import com.calbeto.gifts.AppState
import com.calbeto.gifts.Goal
import com.calbeto.gifts.Page

internal class OpenAddMoney(private val app: AppState, private val goal: Goal) : () -> Unit {
    override operator fun invoke() {
        app.open(Page.AddMoney(goal.id))
    }
}
