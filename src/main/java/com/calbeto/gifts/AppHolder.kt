package com.calbeto.gifts

import android.content.Context

/** Process-wide AppState, created lazily from the application context. */
object AppHolder {
    @Volatile private var instance: AppState? = null
    fun get(context: Context): AppState = instance ?: synchronized(this) {
        instance ?: AppState(context.applicationContext).also { instance = it }
    }
}
