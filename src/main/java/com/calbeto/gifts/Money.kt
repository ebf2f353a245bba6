package com.calbeto.gifts

/** Indian number formatting + rupee string conversion. */
object Money {
    /**
     * Indian grouping puts a comma before the last three digits, then every two digits. For
     * example, 12345678 becomes "1,23,45,678".
     */
    fun group(n: Long): String {
        val neg = n < 0
        var s = kotlin.math.abs(n).toString()
        if (s.length > 3) {
            val last3 = s.substring(s.length - 3)
            var rest = s.substring(0, s.length - 3)
            val sb = StringBuilder()
            while (rest.length > 2) {
                val two = rest.substring(rest.length - 2)
                sb.insert(0, ",$two")
                rest = rest.substring(0, rest.length - 2)
            }
            sb.insert(0, rest)
            s = "$sb,$last3"
        }
        return if (neg) "-$s" else s
    }

    /** Plain number (no ₹). */
    fun plain(paise: Long): String {
        // Division truncates toward zero, so -150 gives r = -1 and p = 50, which reads "-1.50".
        val r = paise / 100
        val p = kotlin.math.abs(paise % 100)
        // Keep the sign when the whole part is zero (e.g. -8 paise → "-0.08");
        // group() can't see it because 0 has no sign.
        val whole = if (paise < 0 && r == 0L) "-0" else group(r)
        if (p == 0L) return whole
        // Pads single-digit paise, so 5 paise shows as "0.05" rather than "0.5".
        return "$whole.${if (p < 10) "0$p" else "$p"}"
    }

    fun rupees(paise: Long): String =
        if (paise < 0) "-\u20B9${plain(-paise)}" else "\u20B9${plain(paise)}"

    /**
     * Zero gets no sign. Negatives already carry "-" from rupees().
     */
    fun signed(paise: Long): String = (if (paise > 0) "+" else "") + rupees(paise)

    /** Parses a positive whole-rupee amount: digits + ₹/comma allowed, 1..9 digits. */
    fun parseRupees(text: String): Long? {
        val cleaned = text.replace(",", "").replace("\u20B9", "").trim()
        // The 9-digit cap and digits-only check reject signs, decimals and anything over
        // 999,999,999. "0" passes here but is refused below.
        if (cleaned.isEmpty() || cleaned.length > 9 || !cleaned.all { it in '0'..'9' }) return null
        val n = cleaned.toLongOrNull() ?: return null
        return if (n > 0) n else null
    }

    /** paise bonus for a topup (percent is a percentage). */
    fun bonusPaise(amountPaise: Long, percent: Double): Long =
        Math.round(amountPaise * percent / 100.0)

    /** "25" not "25.0" for whole percents. */
    fun percent(p: Double): String =
        if (p == Math.floor(p)) p.toLong().toString() else p.toString()
}
