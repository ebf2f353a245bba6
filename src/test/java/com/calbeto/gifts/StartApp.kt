package com.calbeto.gifts

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import shopserver.ShopServer

/**
 * Starts the app as its users do, for a look (README: mvn test -Dtest=StartApp): the shop-server
 * stand-in, then MainActivity, left on its first screen. Prints what it shows and saves a
 * screenshot. Not a test; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val server = ShopServer().also { it.start(); System.setProperty("gifts.base_url", it.baseUrl) }
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitUntil(10_000) { AppHolder.get(compose.activity).config.shopName != AppConfig.DEFAULT.shopName }
        compose.waitForIdle()
        println("The app's first screen (server stand-in at ${server.baseUrl}):")
        compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes().forEach { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
        }
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        server.stop()
    }
}
