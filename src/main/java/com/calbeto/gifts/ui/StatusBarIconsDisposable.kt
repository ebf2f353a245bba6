package com.calbeto.gifts.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Dispose runs when the owning effect leaves composition or its keys change. A null controller
 * does nothing.
 */
class StatusBarIconsDisposable(
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        // Switch the status bar back to light-appearance icons.
        controller?.isAppearanceLightStatusBars = true
    }
}
