/*
 * Hosts the Compose UI and connects the Razorpay Checkout SDK to the shared AppState. onCreate
 * fetches the state from AppHolder, installs openCheckout so the app can launch a payment, and
 * calls start only while the phase is Starting. The SDK's success and error callbacks hand their
 * results back through onCheckoutSuccess and onCheckoutError. The callback is cleared only when
 * the activity is finishing.
 */
package com.calbeto.gifts

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.calbeto.gifts.ui.IMKTheme
import com.calbeto.gifts.ui.Root
import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener
import org.json.JSONObject

class MainActivity : ComponentActivity(), PaymentResultWithDataListener {

    /**
     * Assigned in onCreate, which must run before onResume or the payment callbacks touch it.
     */
    private lateinit var app: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge with transparent status and navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )

        app = AppHolder.get(this)
        // Checkout goes through the native Razorpay SDK.
        app.openCheckout = { start -> openRazorpay(start) }
        // Preload failures are swallowed, so a failed preload never stops startup.
        try { Checkout.preload(applicationContext) } catch (_: Exception) { /* best-effort */ }

        // If the state from AppHolder is already past Starting, as on recreation, start is not
        // called again.
        if (app.phase == Phase.Starting) app.start()

        setContent {
            IMKTheme {
                Root(app)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        app.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // On a configuration change the callback is kept, and the next onCreate overwrites it
        // anyway.
        if (isFinishing) app.openCheckout = null
    }

    private fun openRazorpay(d: DepositStart) {
        val co = Checkout()
        co.setKeyID(d.keyId)
        val options = JSONObject()
        // A blank shop name from the deposit falls back to the configured one.
        options.put("name", if (d.shopName.isNotBlank()) d.shopName else app.config.shopName)
        options.put("description", "Add money to your wallet")
        options.put("order_id", d.orderId)
        options.put("currency", d.currency)
        options.put("amount", d.amountP)
        options.put("theme", JSONObject().put("color", "#0B3D86"))
        val prefill = JSONObject()
        // Each prefill key is added only when it is non-blank, and an empty prefill object is
        // still sent.
        if (d.prefillContact.isNotBlank()) prefill.put("contact", d.prefillContact)
        if (d.prefillName.isNotBlank()) prefill.put("name", d.prefillName)
        options.put("prefill", prefill)
        options.put("retry", JSONObject().put("enabled", true).put("max_count", 2))
        co.open(this, options)
    }

    override fun onPaymentSuccess(razorpayPaymentId: String?, data: PaymentData?) {
        // Takes the payment id from the argument, then from PaymentData, else an empty string; the
        // signature is empty when data is null.
        val pid = razorpayPaymentId ?: data?.paymentId ?: ""
        val sig = data?.signature ?: ""
        app.onCheckoutSuccess(pid, sig)
    }

    override fun onPaymentError(code: Int, response: String?, data: PaymentData?) {
        app.onCheckoutError(code, readableError(response))
    }

    /**
     * Given {"error":{"description":"Card declined"}} this returns "Card declined". When no
     * description is non-blank, or the JSON fails to parse, it returns the raw response; null or
     * blank input gives null.
     */
    private fun readableError(response: String?): String? {
        if (response.isNullOrBlank()) return null
        return try {
            val o = JSONObject(response)
            val desc = o.optJSONObject("error")?.optString("description")?.takeIf { it.isNotBlank() }
                ?: o.optString("description")
            desc.takeIf { it.isNotBlank() } ?: response
        } catch (_: Exception) {
            response
        }
    }
}
