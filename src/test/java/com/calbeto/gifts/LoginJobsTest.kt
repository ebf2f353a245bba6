package com.calbeto.gifts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** Jobs 1-3: start with no saved token, log in, sign up. */
class LoginJobsTest : AppTest(token = { null }) {
    // Replaces rather than appends text, so leftover text from an earlier step does not join the
    // new input.
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test fun startShowsLoginWithTheShopsConfig() {
        waitFor("Lotus Gift Corner")
        node("+5% on deposits"); node("+10% on goals"); node("Log in with your mobile")
    }

    @Test fun logInWithTheSmsCode() {
        type(ASHA)
        tap("Get code")
        waitFor("Enter the code")
        val code = server.lastCode(ASHA)!!
        // Picks a six-digit code that is sure to differ from the real one.
        type(if (code == "111111") "222222" else "111111")   // six digits submit by themselves
        node("That code is not right", substring = true)
        assertEquals(Phase.LoggedOut, app.phase)

        node("Resend in", substring = true)
        // Advances the test clock past the resend wait so the resend button appears.
        compose.mainClock.advanceTimeBy(31_000)
        tap("Send the code again")
        until { server.lastCode(ASHA) != code }
        settled()   // the resend's answer clears the code field, so the new code goes in after it
        type(server.lastCode(ASHA)!!)
        waitFor("Asha")
        assertEquals(ASHA, app.lastMobile)
    }

    @Test fun changeNumberGoesBackToTheMobileStep() {
        type("98765")
        // Submits the short number through the keyboard action, which must show the same
        // validation message as the button.
        compose.onNode(hasSetTextAction()).performImeAction()
        node("Please enter your 10-digit mobile number.")
        type(ASHA)
        tap("Get code")
        tap("Change number")
        node("Log in with your mobile")
    }

    @Test fun signUpANewMobile() {
        val mobile = "9000000001"
        type(mobile)
        tap("Get code")
        waitFor("Enter the code")
        // A mobile with no customer gets needs_name from the server, so the app asks for a name
        // instead of going home.
        type(server.lastCode(mobile)!!)
        waitFor("Welcome! 🎉")
        compose.onNode(hasSetTextAction()).performTextInput("Ravi Kumar")
        tap("Create my account")
        waitFor("Ravi")
        // The server must have created the customer with the full name that was typed.
        assertEquals("Ravi Kumar", server.state(mobile)!!.getJSONObject("customer").getString("name"))
        assertNotEquals(null, app.customer)
    }
}
