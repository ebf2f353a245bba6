// Stand-in for Razorpay's PaymentData (see Checkout.kt): what a checkout hands back with its result.
package com.razorpay

class PaymentData(var paymentId: String? = null, var signature: String? = null)
