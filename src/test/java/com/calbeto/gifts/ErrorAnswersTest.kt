/*
 * Tests Api's error mapping and AppState's deposit-confirm retries against a local HttpServer on a
 * free port, which answers every path with whatever answer returns and records each requested path
 * in hits. error() points a fresh Api at it and returns the ApiException from one GET;
 * confirmAttempts runs a deposit through AppState and counts the confirm calls. wait() advances
 * Robolectric's main looper in steps, since anything AppState posts there does not run otherwise.
 */
package com.calbeto.gifts

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Api's error answers, and how AppState confirms a paid deposit when the server fails. */
@RunWith(RobolectricTestRunner::class)
class ErrorAnswersTest {
    /**
     * The server's handler threads add to this, so the adds lock on the list.
     */
    private val hits = mutableListOf<String>()
    /** Answers every path with [answer]'s status and body. */
    private var answer: (String) -> Pair<Int, String> = { 200 to "{}" }
    /**
     * Port 0 lets the system pick a free port, read back below through http.address.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            synchronized(hits) { hits.add(path) }
            val (status, body) = answer(path)
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * The paths the app calls land under this prefix; the tests below tell them apart only by
     * their endings.
     */
    private val base = "http://127.0.0.1:${http.address.port}/v1/"

    @After fun stop() = http.stop(0)

    private fun error(status: Int, body: String): ApiException {
        answer = { status to body }
        // fail() throws an AssertionError, not an ApiException, so it escapes the catch; the last
        // throw is there only so the function always ends with a return or a throw.
        try { Api(base) { "t" }.get("me"); fail() } catch (e: ApiException) { return e }
        throw AssertionError()
    }

    @Test fun apiErrorsCarryTheServersMessageOrAPlainOne() {
        error(422, """{"message":"Too small","code":"bad_amount"}""").let {
            assertEquals(422, it.status); assertEquals("Too small", it.message); assertEquals("bad_amount", it.code)
        }
        // With no message in the body, the error text falls back to a plain sentence carrying the
        // status.
        assertEquals("Something went wrong (code 503). Please try again.", error(503, "{}").message)
        // A body that is not JSON is an error even with status 200.
        assertTrue(error(200, "<html>").message.startsWith("The shop's server gave an unexpected answer (code 200)."))
        assertTrue(error(401, "{}").isLoggedOut)
        // Nothing answers on this port, so the connection fails before any HTTP status, which
        // shows as status 0.
        val off = try { Api("http://127.0.0.1:1/") { null }.get("me"); null } catch (e: ApiException) { e }!!
        assertEquals(0, off.status)
        assertTrue(off.message.startsWith("No internet connection."))
    }

    /**
     * The reply to the deposit-start call; every other path gets the confirm answer under test.
     */
    private val depositStart = """{"ref":"D1","order_id":"o","key_id":"k","amount_p":10000,"bonus_p":600}"""

    private fun confirmAttempts(confirm: Pair<Int, String>): Int {
        // AppState finds this server through the same system property AppTest sets.
        System.setProperty("gifts.base_url", base)
        answer = { if (it.endsWith("/deposits")) 200 to depositStart else confirm }
        val app = AppState(ApplicationProvider.getApplicationContext())
        // The checkout hook does nothing, and the test then reports the checkout's success itself,
        // as a finished payment would.
        app.openCheckout = { }
        app.startDeposit(100, 0)
        wait(app) { app.pay == PayState.InCheckout }
        app.onCheckoutSuccess("pay_1", "sig")
        wait(app) { app.pay is PayState.Problem }
        // In both runs the user may already have paid, so the Problem must offer a status recheck.
        assertTrue((app.pay as PayState.Problem).canCheckStatus)
        return hits.count { it.endsWith("/deposits/confirm") }
    }

    private fun wait(app: AppState, done: () -> Boolean) {
        // At most 400 rounds of 100ms looper time plus a 5ms real pause each; the failure message
        // shows the last pay state.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(5)
        }
        fail("still ${app.pay}")
    }

    @Test fun confirmingRetriesOnServerErrorsOnly() {
        // A 503 is retried up to 3 calls, while a 400 is tried once; hits is cleared between runs
        // because confirmAttempts counts across all recorded paths.
        assertEquals(3, confirmAttempts(503 to """{"message":"Busy"}"""))
        hits.clear()
        assertEquals(1, confirmAttempts(400 to """{"message":"Bad payment"}"""))
    }
}
