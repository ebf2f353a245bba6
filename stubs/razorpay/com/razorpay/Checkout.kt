// Stand-in for Razorpay's Android checkout (com.razorpay:checkout), which can't be had here: its
// classes are not served and its payment service can't be reached. It takes no payment and answers
// unpaid: open() reports a cancelled payment (code 0) to the activity's listener on the main thread.
package com.razorpay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class Checkout {
    /** The real SDK sends the key with the payment; the stand-in takes none. */
    fun setKeyID(key: String) {}

    fun open(activity: Activity, options: JSONObject) {
        val listener = activity as? PaymentResultWithDataListener ?: return
        val error = JSONObject().put("error", JSONObject()
            .put("code", "PAYMENT_CANCELLED")
            .put("description", "No payment service is available, so no payment was taken.")
            .put("metadata", JSONObject().put("order_id", options.optString("order_id"))))
        Handler(Looper.getMainLooper()).post { listener.onPaymentError(0, error.toString(), PaymentData()) }
    }

    companion object {
        /** The real SDK warms up its checkout page here; the stand-in has nothing to load. */
        @JvmStatic fun preload(context: Context) {}
    }
}
