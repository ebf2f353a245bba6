package com.calbeto.gifts

import java.text.SimpleDateFormat
import java.util.Locale

object Dates {
    private val parse = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    private val full = SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault())
    private val day = SimpleDateFormat("d MMM yyyy", Locale.getDefault())

    /** ISO timestamp as date and time ("d MMM yyyy, h:mm a"). */
    fun friendly(iso: String): String = format(iso, full)

    /** ISO timestamp as date only ("d MMM yyyy"). */
    fun dayOnly(iso: String): String = format(iso, day)

    /**
     * SimpleDateFormat is not thread-safe, so this lock covers every use of the three shared
     * formatters.
     */
    @Synchronized
    private fun format(iso: String, fmt: SimpleDateFormat): String {
        if (iso.isBlank()) return ""
        // Unparseable input falls back to its first ten characters, e.g. the yyyy-MM-dd part.
        return try {
            parse.parse(iso)?.let(fmt::format) ?: iso.take(10)
        } catch (_: Exception) {
            iso.take(10)
        }
    }
}
