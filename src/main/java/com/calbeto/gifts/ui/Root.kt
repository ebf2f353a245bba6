/*
 * Picks the top-level screen from the app's phase: a splash while starting, the login screen when
 * logged out, and the main shell when logged in. The splash is a full-screen gradient with a
 * centered, rounded logo above a spinner.
 */
package com.calbeto.gifts.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.calbeto.gifts.AppState
import com.calbeto.gifts.Phase
import com.calbeto.gifts.R

@Composable
fun Root(app: AppState) {
    // Each phase maps to exactly one screen, and nothing else from the app state is read here.
    when (app.phase) {
        Phase.Starting -> Splash()
        Phase.LoggedOut -> LoginScreen(app)
        Phase.LoggedIn -> MainShell(app)
    }
}

@Composable
private fun Splash() {
    LightStatusBarIcons()
    // The gradient runs top to bottom from blue900 to blue600, and contentAlignment centers the
    // column both ways.
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Brand.blue900, Brand.blue600))),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.imk_logo),
                contentDescription = null,
                modifier = Modifier.size(132.dp).clip(RoundedCornerShape(32.dp)),
            )
            // Leaves a 28 dp gap between the 132 dp logo and the spinner.
            Spacer(Modifier.height(28.dp))
            CircularProgressIndicator(color = Brand.gold)
        }
    }
}
