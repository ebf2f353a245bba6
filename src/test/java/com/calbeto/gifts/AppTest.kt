package com.calbeto.gifts

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shopserver.ShopServer

const val ASHA = "9876543210"

/**
 * Every test gets a fresh shop-server stand-in, fresh prefs and a fresh AppState (AppHolder keeps
 * one per process and Robolectric reuses its sandbox), then MainActivity as its users start it.
 * [token] is what the app finds saved at start: null for none.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private val token: (ShopServer) -> String? = { it.tokenFor(ASHA) }) {
    lateinit var server: ShopServer
    val compose = createAndroidComposeRule<MainActivity>()

    private val fresh = object : ExternalResource() {
        override fun before() {
            server = ShopServer().also { it.start() }
            System.setProperty("gifts.base_url", server.baseUrl)
            AppHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            prefs().edit().clear().apply { token(server)?.let { putString("token", it).putString("last_mobile", ASHA) } }.commit()
        }
        override fun after() = server.stop()
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(fresh).around(compose)

    val app: AppState get() = AppHolder.get(compose.activity)

    /** The app's saved session. */
    fun prefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("imk_session", 0)

    /** What the server stand-in now holds for Asha, and her wallet summary there. */
    fun asha() = server.state(ASHA)!!
    fun summary() = asha().getJSONObject("summary")

    /** A saved session first loads the customer's home, as a user would see before going on. */
    @Before fun homeLoaded() = until { app.homeLoaded || app.phase != Phase.LoggedIn }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitFor(text, substring)
        return compose.onAllNodes(hasText(text, substring), useUnmergedTree = true)[0]
    }

    /** Waits until a node shows [text] (the app's calls run on real threads). */
    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { count(text, substring) > 0 }

    fun waitGone(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { count(text, substring) == 0 }

    fun count(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().size

    fun tap(text: String, substring: Boolean = false) {
        val n = node(text, substring)
        try { n.performScrollTo() } catch (_: AssertionError) { /* not in a scrolling column */ }
        n.performClick()
        compose.waitForIdle()
    }

    /** Waits for [condition] while the main looper runs what the app posts. */
    fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle(); condition()
    }

    /** Waits until none of the app's calls is in flight. */
    fun settled() = until {
        val scope = AppState::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(app) as CoroutineScope
        scope.coroutineContext[Job]!!.children.none()
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
