package com.calbeto.gifts

import org.json.JSONArray
import org.json.JSONObject

// JSONObject accessors that return the default for a missing key and also for a key
// present with an explicit null (org.json's optString would otherwise give "null").
fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key, "")
fun JSONObject.lng(key: String): Long = if (isNull(key)) 0L else optLong(key, 0L)
fun JSONObject.dbl(key: String): Double = if (isNull(key)) 0.0 else optDouble(key, 0.0)
fun JSONObject.bool(key: String): Boolean = !isNull(key) && optBoolean(key, false)

/**
 * A null array gives an empty list. Entries that are not objects are skipped, so the result can be
 * shorter than the array.
 */
fun <T> JSONArray?.mapObjects(f: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    val out = ArrayList<T>(length())
    for (i in 0 until length()) optJSONObject(i)?.let { out.add(f(it)) }
    return out
}
