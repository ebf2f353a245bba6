/*
 * Covers the Me tab's flows: withdrawal, referral details, profile edits and the contact and
 * account links. Text fields are found by their label, and server-side results are checked through
 * summary() and asha(). The intents the app starts are never launched; they are read back from
 * Robolectric's shadow activity.
 */
package com.calbeto.gifts

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 15-18 from the Me tab: withdraw, refer & earn, edit profile, contact and account. */
class MeJobsTest : AppTest() {
    /**
     * Waits for the label first, because the field may only appear after navigation. It then
     * replaces the text of the editable node that carries that label.
     */
    private fun field(label: String, text: String) {
        waitFor(label)
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    }

    /**
     * Robolectric removes each intent it returns here, so every call sees the next link the app
     * opened, oldest first.
     */
    private fun opened(): Intent = shadowOf(compose.activity).nextStartedActivity

    private fun openMe(row: String) { tap("Me"); tap(row) }

    @Test fun withdrawByUpiIsSentAndListed() {
        val cash = summary().getLong("cash_p")
        openMe("Withdraw money")
        // The withdraw page must show the customer's withdrawable cash.
        node(Money.rupees(cash))
        field("Amount to withdraw", "1000")
        field("UPI ID", "asha@okbank")
        tap("Continue")
        waitFor("6-digit code")
        field("6-digit code", server.lastWithdrawalCode(ASHA)!!)
        tap("Withdraw ₹1,000")
        waitFor("Request sent!", substring = true)
        node("Waiting for the shop")
        // ₹1,000 is 100,000 paise, taken from cash the moment the request is made.
        assertEquals(cash - 100_000, summary().getLong("cash_p"))
        // The server lists withdrawals oldest first, so the new request is the last one.
        assertEquals("pending", asha().getJSONArray("withdrawals").let { it.getJSONObject(it.length() - 1) }.getString("status"))
    }

    @Test fun withdrawFormSaysWhatIsWrong() {
        openMe("Withdraw money")
        // Each check presses Continue and expects exactly that message. The steps run in order, so
        // every earlier field is already valid when the next one is tested.
        fun says(message: String) { tap("Continue"); node(message) }
        says("Please enter a whole rupee amount.")
        field("Amount to withdraw", "50"); says("The smallest withdrawal is ₹100.")
        // The ceiling in the message is the customer's cash, formatted in rupees.
        field("Amount to withdraw", "9000"); says("You can withdraw up to ₹6,000.")
        field("Amount to withdraw", "1000")
        field("UPI ID", "asha@"); says("Please enter a valid UPI ID, for example name@bank.")
        tap("Bank account")
        field("Account holder name", "Al"); says("Please enter the account holder's name.")
        field("Account holder name", "Asha Verma")
        field("Account number", "12345678"); says("Please enter a valid account number (9 to 18 digits).")
        field("Account number", "123456789")
        field("Re-enter account number", "123456780"); says("The two account numbers do not match.")
        field("Re-enter account number", "123456789")
        field("IFSC code", "SBIN1001234"); says("Please enter a valid IFSC code, for example SBIN0001234.")
        // A lower-case IFSC must pass the form's check.
        field("IFSC code", "sbin0001234")
        tap("Continue")
        node("For your safety we sent a code by SMS. Enter it to confirm this withdrawal.")
    }

    @Test fun referAndEarnSharesTheCustomersDetails() {
        openMe("Refer & earn")
        for (t in listOf("Earn 30% of your friend's gift value", "Asha Verma", "+91 $ASHA", "3", "₹75", "Rewards",
                "Ravi's first purchase", "+₹45")) node(t)
        tap("Share with a friend")
        // Share opens a chooser; the actual send intent is the one wrapped in its EXTRA_INTENT.
        val share = opened().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Tell them I referred you: Asha Verma ($ASHA)."))
    }

    @Test fun editProfileSavesOnTheServer() {
        tap("Me")
        field("Name", "Asha R Verma")
        field("Delivery address", "4 Park Street, Kolkata")
        tap("Save changes")
        until { lastToast() == "Saved." }
        val c = asha().getJSONObject("customer")
        assertEquals("Asha R Verma", c.getString("name"))
        assertEquals("4 Park Street, Kolkata", c.getString("address"))
    }

    @Test fun contactAndAccountOpenTheRightLinks() {
        tap("Me")
        tap("Chat with the shop on WhatsApp")
        // The message text is URL-encoded and ends with the customer's mobile.
        assertEquals("https://wa.me/919876500000?text=Hello%2C%20I%20need%20help%20with%20my%20gift%20wallet%20($ASHA).",
            opened().dataString)
        tap("Privacy policy")
        assertEquals(Config.PRIVACY_URL, opened().dataString)
        // Delete my account offers two choices each time it is opened, so it is tapped once for
        // each.
        tap("Delete my account")
        tap("Steps online")
        assertEquals(Config.DELETE_URL, opened().dataString)
        tap("Delete my account")
        tap("Send via WhatsApp")
        assertTrue(opened().dataString!!.endsWith("?text=Please%20delete%20my%20gift%20wallet%20account%20($ASHA)."))
    }
}
