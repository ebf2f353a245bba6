package com.calbeto.gifts.ui

import androidx.compose.ui.graphics.Color

// Brand palette.
object Brand {
    /**
     * Colours are ARGB values, and the leading FF byte keeps every shade fully opaque.
     */
    val Blue900 = Color(0xFF0B3D86)
    val Blue800 = Color(0xFF0F4DA3)
    val Blue600 = Color(0xFF1C6FD6)
    /**
     * A lower numeric suffix means a lighter shade within the same hue.
     */
    val Blue100 = Color(0xFFD9E7FA)
    val Blue50 = Color(0xFFEEF4FC)
    val Gold = Color(0xFFFFA726)
    val GoldDeep = Color(0xFFE88A00)
    val Gold100 = Color(0xFFFFE6BD)
    val Gold50 = Color(0xFFFFF5E3)
    val Ink = Color(0xFF111C33)
    val InkSoft = Color(0xFF55657F)
    val InkFaint = Color(0xFF8A97AD)
    val Line = Color(0xFFE2E8F2)
    val Page = Color(0xFFF5F8FD)
    val White = Color(0xFFFFFFFF)
    val Green = Color(0xFF16A06A)
    val Green50 = Color(0xFFE5F6EE)
    val Red = Color(0xFFD64545)
    val Red50 = Color(0xFFFDEBEB)
}
