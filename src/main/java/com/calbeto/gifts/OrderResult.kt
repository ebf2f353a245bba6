/*
 * Holds an order number, its total and a Summary, with no parsing attached.
 */
package com.calbeto.gifts

data class OrderResult(val orderNo: String, val totalP: Long, val summary: Summary)
