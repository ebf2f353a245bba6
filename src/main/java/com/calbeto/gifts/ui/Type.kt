/*
 * Keeps shared TextStyle values in one object for composables to apply. Every style except money
 * fixes weight, size, line height and a Brand colour.
 */
package com.calbeto.gifts.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Typography tokens. Uses system serif for money amounts. */
object Type {
    /**
     * Size and colour are left unset, so they come from whatever style this is merged with, or
     * from the defaults. Slight negative letter spacing tightens the digits.
     */
    val money = TextStyle(
        fontFamily = FontFamily.Serif,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.5).sp,
    )
    val title = TextStyle(fontWeight = FontWeight.Bold, fontSize = 22.sp, color = Brand.ink, lineHeight = 28.sp)
    val section = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 17.sp, color = Brand.ink, lineHeight = 22.sp)
    val body = TextStyle(fontWeight = FontWeight.Normal, fontSize = 14.sp, color = Brand.ink, lineHeight = 20.sp)
    val soft = TextStyle(fontWeight = FontWeight.Normal, fontSize = 13.sp, color = Brand.inkSoft, lineHeight = 18.sp)
    /**
     * This is the smallest style, and the only one besides money with letter spacing, set positive
     * to widen its 12sp text.
     */
    val label = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = Brand.inkSoft, lineHeight = 16.sp, letterSpacing = 0.4.sp)
}
