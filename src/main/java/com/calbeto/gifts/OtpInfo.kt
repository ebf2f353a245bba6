/*
 * Holds two flags for one-time-password handling: required and demo.
 */
package com.calbeto.gifts

data class OtpInfo(val required: Boolean, val demo: Boolean)
