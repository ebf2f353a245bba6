package com.calbeto.gifts

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Makes the Razorpay stand-in answer as [answer] says: the one way a test has to make it answer
 * paid, and it lies among the tests alone.
 */
@Implements(Checkout::class)
class TestCheckout {
    @Implementation fun open(activity: Activity, options: JSONObject) {
        // The answer is posted to the main looper, so it arrives after open() returns, as a
        // checkout callback would. The activity must implement the listener, or the cast throws.
        Handler(Looper.getMainLooper()).post { answer(activity as PaymentResultWithDataListener) }
    }

    companion object {
        /**
         * Held in a companion object, this value outlives a single test, so each test sets its own
         * answer.
         */
        var answer: (PaymentResultWithDataListener) -> Unit = { it.onPaymentSuccess("pay_T1", PaymentData("pay_T1", "sig")) }
    }
}

/** Job 14: add money, through the checkout stand-in and the shop server's confirmation. */
@Config(shadows = [TestCheckout::class])
class AddMoneyJobsTest : AppTest() {
    /**
     * The server lists deposits oldest first, so index 0 is this test's only deposit.
     */
    private fun deposits() = asha().getJSONArray("deposits")

    private fun payFromHome(rupees: String) {
        tap("Add money")
        compose.onNode(hasSetTextAction()).performTextReplacement(rupees)
        tap("Pay ₹$rupees")
    }

    @Test fun paidCheckoutIsConfirmedAndCredited() {
        val before = summary()
        TestCheckout.answer = { it.onPaymentSuccess("pay_T1", PaymentData("pay_T1", "sig")) }
        payFromHome("500")
        waitFor("Money added!")
        node("+₹25")
        // ₹500 is 50,000 paise of cash; the 2,500-paise gift bonus is 5% of it, shown on screen as
        // +₹25.
        assertEquals(before.getLong("cash_p") + 50_000, summary().getLong("cash_p"))
        assertEquals(before.getLong("gift_p") + 2_500, summary().getLong("gift_p"))
        node(Money.rupees(summary().getLong("total_p")))
    }

    @Test fun cancelledCheckoutThatWasPaidAfterAllIsCredited() {
        // The server marks the deposit paid before the checkout reports an error, so the app must
        // recheck with the server and find the payment.
        TestCheckout.answer = { server.markPaid(deposits().getJSONObject(0).getString("ref")); it.onPaymentError(0, null, null) }
        payFromHome("500")
        waitFor("Money added!")
    }

    @Test fun unconfirmedPaymentIsRecheckedByHandAndOnResume() {
        // With an empty payment id and signature, the confirm call fails and the deposit stays
        // unpaid.
        TestCheckout.answer = { it.onPaymentSuccess("", PaymentData()) }   // the server refuses this (a plain 4xx)
        payFromHome("500")
        tap("Check payment status")
        waitFor("The payment has not reached us yet", substring = true)
        server.markPaid(deposits().getJSONObject(0).getString("ref"))
        // Dropping the activity to STARTED and bringing it back to RESUMED fires its resume, which
        // must recheck the pending deposit.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Money added!")
    }

    @Test fun oneDepositAtATime() {
        // The checkout never answers, so the first deposit stays in checkout.
        TestCheckout.answer = { }
        tap("Add money")
        // Two starts are made back to back on the UI thread; only the first may create a deposit
        // on the server.
        compose.runOnUiThread { app.startDeposit(500, 0); app.startDeposit(700, 0) }
        until { app.pay == PayState.InCheckout }
        assertEquals(1, deposits().length())
    }
}

/** Job 14 as it runs here: the checkout stand-in answers unpaid, and the app says so. */
class AddMoneyCancelledTest : AppTest() {
    @Test fun cancelledCheckoutLeavesTheDepositUnpaid() {
        tap("Add money")
        compose.onNode(hasSetTextAction() and hasText("Amount to add")).performTextReplacement("100")
        tap("Pay ₹100")
        waitFor("Payment cancelled. No money was taken.")
        // "created" is the status a deposit has before any payment is confirmed.
        assertEquals("created", asha().getJSONArray("deposits").getJSONObject(0).getString("status"))
    }
}
