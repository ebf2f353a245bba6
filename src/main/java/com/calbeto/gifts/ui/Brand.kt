/*
 * Defines fixed Compose colors: blue and gold scales, ink text shades, neutral surfaces, and green
 * and red with light tints.
 */
package com.calbeto.gifts.ui

import androidx.compose.ui.graphics.Color

// Brand palette.
object Brand {
    /**
     * Each value is 0xAARRGGBB with alpha FF, so fully opaque; within each scale, numeric suffixes
     * run from dark (900) to light (50).
     */
    val blue900 = Color(0xFF0B3D86)
    val blue800 = Color(0xFF0F4DA3)
    val blue600 = Color(0xFF1C6FD6)
    val blue100 = Color(0xFFD9E7FA)
    val blue50 = Color(0xFFEEF4FC)
    val gold = Color(0xFFFFA726)
    val goldDeep = Color(0xFFE88A00)
    val gold100 = Color(0xFFFFE6BD)
    val gold50 = Color(0xFFFFF5E3)
    val ink = Color(0xFF111C33)
    val inkSoft = Color(0xFF55657F)
    val inkFaint = Color(0xFF8A97AD)
    val line = Color(0xFFE2E8F2)
    val page = Color(0xFFF5F8FD)
    val white = Color(0xFFFFFFFF)
    val green = Color(0xFF16A06A)
    val green50 = Color(0xFFE5F6EE)
    val red = Color(0xFFD64545)
    val red50 = Color(0xFFFDEBEB)
}
