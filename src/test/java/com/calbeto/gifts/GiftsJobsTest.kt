/*
 * Drives the gift catalogue, basket, ordering and order history through MainActivity by tapping
 * visible text, with the setup from AppTest and the user already logged in. Names, prices, stock
 * and past orders come from the data the test server starts with. Two tests also read the server's
 * state: one to check the wallet was charged, and one to work out how much money is missing.
 */
package com.calbeto.gifts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 7-11: browse, basket, order, top up a shortfall, my orders. */
class GiftsJobsTest : AppTest() {

    /**
     * Waiting for the add button to vanish makes sure the detail view has closed before the next
     * step.
     */
    private fun addFromDetail(name: String) {
        tap(name)
        tap("Add to basket")
        waitGone("Add to basket")
    }

    @Test fun browseSearchFilterAndDetail() {
        tap("Gifts")
        waitFor("Wireless Earbuds")
        node("Only 3 left"); node("Out of stock"); node("Unavailable")
        // Padding and upper case still find Smart Watch, so the search trims the text and ignores
        // case.
        compose.onNode(hasSetTextAction()).performTextReplacement("  WATCH ")
        waitGone("Wireless Earbuds")
        node("Smart Watch")
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        // With the search cleared, this filter hides gifts that cost more than the wallet holds,
        // such as the TV.
        tap("Within my wallet")
        waitGone("LED TV 32 inch")
        node("Wireless Earbuds")
        tap("Smart Watch")
        node("Fitness tracking and notifications")
        node("Only 3 left.")
        tap("Close")
        waitGone("Fitness tracking and notifications")
    }

    @Test fun basketStepsQuantitiesWithinStock() {
        tap("Gifts")
        addFromDetail("Smart Watch")
        node("1 gift")
        // Two presses take the basket from 1 to 3; a third press would go past the stock of 3 and
        // is refused with a toast.
        tap("+"); tap("+")
        node("3 gifts")
        tap("+")
        until { lastToast() == "Only 3 available." }
        tap("View basket  ›")
        node("Your basket")
        // The total is 3 × 299,900 paise.
        node(Money.rupees(3 * 299_900))
        // Three presses of minus from 3 empty the basket, so going below 1 removes the gift.
        repeat(3) { tap("−") }
        node("Your basket is empty")
    }

    @Test fun placeAnOrderFromTheWallet() {
        val before = summary().getLong("total_p")
        tap("Gifts")
        addFromDetail("Chocolate Hamper")
        tap("View basket  ›")
        tap("Place order  ·  ₹499")
        waitFor("Order placed!")
        val order = asha().getJSONArray("orders").let { it.getJSONObject(it.length() - 1) }
        node("Order no. ${order.getString("order_no")}")
        // The wallet drops by 49,900 paise, the ₹499 hamper.
        assertEquals(before - 49_900, summary().getLong("total_p"))
        tap("See my orders")
        waitFor("My orders")
        node("Order ${order.getString("order_no")}")
    }

    @Test fun aShortfallOpensAddMoneyWithTheNeededAmount() {
        // The shortfall in paise is the TV's price less the wallet total on the server.
        val short = 1_499_900 - summary().getLong("total_p")
        tap("Gifts")
        addFromDetail("LED TV 32 inch")
        tap("View basket  ›")
        node("${Money.rupees(short)} more")
        tap("Add ₹6,603")                 // ₹6,603 + 5% covers the ₹6,933 short
        waitFor("Amount to add")
        node("6603")
        // The pushed page carries no goal (0) and the preset amount that AddMoneyScreen puts into
        // the field.
        assertEquals(Page.AddMoney(0, 6603), app.stack.last())
    }

    @Test fun myOrdersListsItemsStatusTotalAndAddress() {
        tap("Me")
        tap("My orders")
        for (t in listOf("Order ORD-1001", "1 × Chocolate Hamper", "Delivered", "₹499",
                "Deliver to: 12 MG Road, Indiranagar, Bengaluru 560038")) node(t)
    }
}
