/*
 * Checks the plain helpers the flows rely on: money formatting and parsing, the bonus rounding,
 * date display, the defaults the JSON helpers give, and the basket's top-up amount. Most of these
 * are called directly; the top-up helper is private and is reached through reflection.
 */
package com.calbeto.gifts

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The plain rules the jobs rest on: money, dates, JSON reading, the basket's top-up. */
class RulesTest {
    @Test fun moneyGroupsTheIndianWayAndKeepsSigns() {
        // Indian grouping puts the last three digits in one group and every two digits before them
        // in the next.
        assertEquals("1,23,45,678", Money.group(12345678))
        assertEquals("999", Money.group(999))
        assertEquals("-12,345", Money.group(-12345))
        assertEquals("1,234.05", Money.plain(123405))
        // Signs are kept even below one rupee: -8 paise gives -0.08.
        assertEquals("-0.08", Money.plain(-8))
        assertEquals("-₹1.50", Money.rupees(-150))
        assertEquals("+₹10", Money.signed(1000))
        assertEquals("₹0", Money.signed(0))
        assertEquals("-₹10", Money.signed(-1000))
        assertEquals("25", Money.percent(25.0))
        assertEquals("2.5", Money.percent(2.5))
    }

    @Test fun parseRupeesTakesOnlyPositiveWholeAmountsOfNineDigitsAtMost() {
        // Spaces, the ₹ sign and commas are stripped before parsing.
        assertEquals(1500L, Money.parseRupees(" ₹1,500 "))
        assertEquals(999_999_999L, Money.parseRupees("999999999"))
        // Rejects empty, zero, negative, decimal, ten-digit and non-numeric input. The bad string
        // is passed as the assertion message, so a failure shows which input slipped through.
        for (bad in listOf("", "0", "-5", "12.5", "1000000000", "12a")) assertNull(bad, Money.parseRupees(bad))
    }

    @Test fun bonusIsRoundedToThePaisa() {
        assertEquals(600L, Money.bonusPaise(10_000, 6.0))
        // 250 paise at 5% is 12.5 paise, which rounds to 13.
        assertEquals(13L, Money.bonusPaise(250, 5.0))   // 12.5 rounds up
        assertEquals(0L, Money.bonusPaise(10_000, 0.0))
    }

    @Test fun datesFallBackToTheFirstTenCharacters() {
        assertEquals("", Dates.friendly(""))
        assertEquals("2026-11-20", Dates.dayOnly("2026-11-20 10:00"))
        // A full ISO time with an offset is formatted as a day; other text keeps only its first
        // ten characters.
        assertEquals("20 Nov 2026", Dates.dayOnly("2026-11-20T10:15:00+05:30"))
    }

    @Test fun jsonHelpersGiveDefaultsForMissingAndNullKeys() {
        val o = JSONObject("""{"s":null,"n":null,"d":null,"b":null,"x":"7","list":[1,{"a":1},null]}""")
        assertEquals("", o.str("s")); assertEquals("", o.str("missing"))
        assertEquals(0L, o.lng("n")); assertEquals(7L, o.lng("x"))
        assertEquals(0.0, o.dbl("d"), 0.0); assertEquals(false, o.bool("b"))
        // Only the object in the list counts; the number and the null are skipped.
        assertEquals(1, o.optJSONArray("list").mapObjects { it }.size)
        assertEquals(0, (null as JSONArray?).mapObjects { it }.size)
        val gift = Gift.from(JSONObject("""{"id":3,"name":"Pen","stock":null,"in_stock":true}"""))
        // Missing and null fields take their defaults in Gift.from.
        assertEquals(Gift(3, "Pen", "", 0, "", null, true), gift)
    }

    /**
     * depositNeeded is private and top-level in BasketScreen.kt, so it compiles to a static method
     * of BasketScreenKt. Reflection with isAccessible is the only way to call it from here.
     */
    private fun depositNeeded(short: Long, percent: Double, min: Long): Long =
        Class.forName("com.calbeto.gifts.ui.BasketScreenKt")
            .getDeclaredMethod("depositNeeded", Long::class.java, Double::class.java, Long::class.java)
            .apply { isAccessible = true }.invoke(null, short, percent, min) as Long

    @Test fun depositNeededCoversTheShortfallWithItsBonusAndKeepsTheMinimum() {
        assertEquals(11L, depositNeeded(1050, 5.0, 1))
        // A minimum of 100 raises the answer to 100 even when less would cover the shortfall.
        assertEquals(100L, depositNeeded(1050, 5.0, 100))
        // Even a one-paisa shortfall with no bonus needs a whole rupee.
        assertEquals(1L, depositNeeded(1, 0.0, 0))
        for (short in listOf(99L, 123_456L)) {
            val b = depositNeeded(short, 6.0, 1)
            // For any shortfall, the deposit in paise plus its bonus must cover it.
            assert(b * 100 + Money.bonusPaise(b * 100, 6.0) >= short)
        }
    }
}
