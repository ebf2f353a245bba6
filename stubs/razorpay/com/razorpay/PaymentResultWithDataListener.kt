// Stand-in for Razorpay's result listener (see Checkout.kt): the activity that opens checkout gets
// the result through it.
package com.razorpay

interface PaymentResultWithDataListener {
    fun onPaymentSuccess(razorpayPaymentId: String?, data: PaymentData?)
    fun onPaymentError(code: Int, response: String?, data: PaymentData?)
}
