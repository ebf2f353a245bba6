package com.calbeto.gifts

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1 (saved token), 4, 5, 6, 12 and 19, for the seeded customer Asha. */
class HomeJobsTest : AppTest() {

    /** The last clickable node showing [text]: a dialog's button over the screen's row. */
    private fun tapLast(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).let {
        // Waits until at least two clickable matches exist. With only one match, the tap would
        // land on the row that opened the dialog rather than on the dialog's button.
        compose.waitUntil(10_000) { it.fetchSemanticsNodes().size > 1 }
        it[it.fetchSemanticsNodes().size - 1].performClick()
    }

    /**
     * Reads the token the app stored in its preferences; null when none is saved.
     */
    private fun savedToken() = prefs().getString("token", null)

    /** Whether the shop server still accepts [token]. */
    private fun accepted(token: String?) =
        try { Api(server.baseUrl) { token }.get("me"); true } catch (e: ApiException) { !e.isLoggedOut }

    /**
     * Goes through the activity's back dispatcher on the UI thread, the same path as a system back
     * press, so the app's own back handling runs.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun homeShowsTheCustomerAndHerWallet() {
        waitFor("Asha")
        node("Good ", substring = true)
        // The total on screen must equal the server's total_p formatted by Money.rupees.
        node(Money.rupees(summary().getLong("total_p")))
        for (t in listOf("Add money", "Withdraw", "Refer & earn", "Add money now", "Invoice INV-2041",
                "LED TV 32 inch", "Recent activity", "Withdrawal requested", "Need help? 💬")) node(t)
    }

    @Test fun saveAnInvoiceGift() {
        val before = summary().getLong("wallet_p")
        tap("Save +20%")
        tap("Save")
        until { lastToast() == "₹540 saved to your wallet, including ₹90 bonus." }
        waitGone("Invoice INV-2041")
        // ₹540 is 54,000 paise: the invoice's ₹450 plus its 20% bonus of ₹90, as the toast says,
        // so wallet_p grows by exactly that.
        assertEquals(before + 54_000, summary().getLong("wallet_p"))
        // Saving one invoice must leave the other pending invoice untouched.
        assertTrue(asha().getJSONArray("pending").toString().contains("INV-2042"))
    }

    @Test fun anInvoiceSaveCutOffByAnEndedSessionCanBeSavedAfterLoggingInAgain() {
        tap("Save +20%")
        waitFor("Save")
        // Lets the Save dialog finish appearing before the session is ended behind the app's back.
        settled()
        // Logs out on the server with the app's own saved token, so the next Save gets a 401 and
        // sends the app to login.
        Api(server.baseUrl) { savedToken() }.post("auth/logout")
        tap("Save")
        waitFor("Log in with your mobile")
        tap("Get code")
        waitFor("Enter the code")
        compose.onNode(hasSetTextAction()).performTextReplacement(server.lastCode(ASHA)!!)
        tap("Save +20%")
        tap("Save")
        until { lastToast() == "₹540 saved to your wallet, including ₹90 bonus." }
    }

    @Test fun walletHistoryShowsOlderPages() {
        tap("Wallet")
        waitFor("Show older")
        assertEquals(30, app.ledger.size)
        assertEquals(0, count("Welcome gift"))
        tap("Show older")
        waitFor("Welcome gift")
        // After loading the older page, the app holds every ledger entry the server has.
        assertEquals(asha().getJSONArray("ledger").length(), app.ledger.size)
        assertEquals(0, count("Show older"))
    }

    @Test fun logOutKeepsTheLastMobile() {
        waitFor("Asha")
        val token = savedToken()
        tap("Me")
        tap("Log out")
        tapLast("Log out")
        waitFor("Log in with your mobile")
        node(ASHA)
        // Logging out clears the customer but keeps the last mobile prefilled on the login screen.
        assertEquals(null, app.customer)
        // Polled with until because the server-side logout may still be in flight when the login
        // screen appears.
        until { !accepted(token) }
    }

    @Test fun backClosesThePageThenReturnsHomeThenLetsTheAppClose() {
        tap("Refer & earn")
        waitFor("YOUR REFERRAL DETAILS")
        back(); waitFor("Add money now")
        tap("Gifts")
        waitGone("Add money now")
        back(); waitFor("Add money now")
        // Back from another tab returns to home first; only a back press on home lets the activity
        // finish.
        assertFalse(compose.activity.isFinishing)
        back()
        assertTrue(compose.activity.isFinishing)
    }
}

/** Job 4's other half: a 401 from any call (here a token the server doesn't know) logs out. */
class SessionExpiredTest : AppTest(token = { "not-a-known-token" }) {
    // Any 401 ends on the login screen and leaves the app in the LoggedOut phase.
    @Test fun unknownTokenEndsOnLogin() {
        waitFor("Log in with your mobile")
        assertEquals(Phase.LoggedOut, app.phase)
    }
}
