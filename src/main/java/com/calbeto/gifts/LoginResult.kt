package com.calbeto.gifts

/** What logging in returns. */
data class LoginResult(
    val needsName: Boolean,      // true if the customer still has to give a name
    val token: String,
    val customer: Customer?,
    val summary: Summary,
)
