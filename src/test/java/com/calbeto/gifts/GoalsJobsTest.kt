package com.calbeto.gifts

import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 13: add money for a goal, remove it, start a new one and order it once the wallet covers it. */
class GoalsJobsTest : AppTest() {
    private fun activeGoals() = asha().getJSONArray("goals").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("status") == "active" }.map { it.getString("name") }
    }

    @Test fun goalsStartRemoveOrderAndAddMoney() {
        tap("Goals")
        node("How it works")
        tap("Add +10%")
        waitFor("Saving towards LED TV 32 inch: +10% on what you add.")
        assertEquals(Page.AddMoney(goalId = app.goals.single().id), app.stack.last())
        compose.runOnUiThread { app.back() }
        settled() // the goals screen reloads its goals; a load still running would bring the removed goal back
        tap("Remove goal")
        tap("Remove")
        waitFor("No goals yet")
        assertEquals(emptyList<String>(), activeGoals())

        tap("Start a new goal")
        tap("Perfume Gift Set")
        waitFor("Order now")
        assertEquals(listOf("Perfume Gift Set"), activeGoals())
        tap("Order now")
        waitFor("Your basket")
        assertEquals(mapOf(5L to 1), app.basket.toMap())
    }
}
