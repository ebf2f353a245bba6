/*
 * Keeps session values in a private SharedPreferences file and reads or writes it on every
 * property access, with no in-memory copy. Writes use apply, so they reach disk asynchronously.
 * Setting token or pendingRef to null or empty removes the key. clearLogin drops both of those
 * keys but keeps lastMobile.
 */
package com.calbeto.gifts

import android.content.Context

/** Persists the login token, last mobile and pending deposit ref. */
class Session(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("imk_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().let { e ->
            if (value.isNullOrEmpty()) e.remove("token") else e.putString("token", value)
            e.apply()
        }

    var lastMobile: String
        get() = prefs.getString("last_mobile", "") ?: ""
        set(value) = prefs.edit().putString("last_mobile", value).apply()

    /** Ref of a deposit still awaiting its result. */
    var pendingRef: String?
        get() = prefs.getString("pending_ref", null)
        set(value) = prefs.edit().let { e ->
            if (value.isNullOrEmpty()) e.remove("pending_ref") else e.putString("pending_ref", value)
            e.apply()
        }

    fun clearLogin() { prefs.edit().remove("token").remove("pending_ref").apply() }
}
