package com.calbeto.gifts

class ApiException(val status: Int, override val message: String, val code: String = "") : Exception(message) {
    val isLoggedOut: Boolean get() = status == 401
}
