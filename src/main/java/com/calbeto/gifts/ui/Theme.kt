/*
 * Wraps composable content in a Material 3 theme whose light colour scheme is built entirely from
 * Brand colour tokens, so Material components inside that read the theme colours pick these up.
 */
package com.calbeto.gifts.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun IMKTheme(content: @Composable () -> Unit) {
    // Only colours are overridden here: typography and shapes keep Material defaults, and the
    // light scheme is used whatever the system dark-mode setting.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Brand.blue900,
            onPrimary = Brand.white,
            primaryContainer = Brand.blue50,
            onPrimaryContainer = Brand.blue900,
            secondary = Brand.gold,
            onSecondary = Brand.ink,
            secondaryContainer = Brand.gold50,
            onSecondaryContainer = Brand.ink,
            background = Brand.page,
            onBackground = Brand.ink,
            surface = Brand.white,
            onSurface = Brand.ink,
            surfaceVariant = Brand.blue50,
            onSurfaceVariant = Brand.inkSoft,
            error = Brand.red,
            outline = Brand.line,
        ),
        content = content,
    )
}
