/*
 * Runs a three-step login form: mobile number, then SMS code, then a name if one is needed. It
 * calls AppState's requestOtp and login and reacts through their callbacks. Remembered local state
 * holds the step, the typed values, the error text, a loading flag and a resend countdown. Each
 * call sets loading before it starts, and each callback either clears loading or moves to another
 * step. A header fills whatever height the rounded form card leaves, and the card's contents
 * switch on step.
 */
package com.calbeto.gifts.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.gifts.AppState
import com.calbeto.gifts.Config
import com.calbeto.gifts.Money
import com.calbeto.gifts.R
import kotlinx.coroutines.delay

// Mobile-first login. Step 0 asks for the number, step 1 the 6-digit code,
// step 2 a name. When no code is required, sendCode signs in directly.
@Composable
fun LoginScreen(app: AppState) {
    LightStatusBarIcons()
    val ctx = LocalContext.current
    // 0 is the number, 1 is the code, and any other value falls to the name branch of the when
    // below.
    var step by remember { mutableStateOf(0) }
    // Starts from app.lastMobile, so a returning user can often press Get code straight away.
    var mobile by remember { mutableStateOf(app.lastMobile) }
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Disables the buttons through PrimaryButton, and stops the code effect from calling signIn a
    // second time while a login is running.
    var loading by remember { mutableStateOf(false) }
    // Seconds left before a resend is allowed. sendCode sets it to 30, and the effect below brings
    // it down to 0 over about thirty one-second runs.
    var resendIn by remember { mutableStateOf(0) }

    // Resend cooldown: each run waits a second and counts down by one,
    // which restarts the effect until it reaches zero.
    LaunchedEffect(resendIn) {
        if (resendIn > 0) { delay(1000); resendIn -= 1 }
    }

    // Sends mobile, code and name together. On step 1 the name is still empty, and on step 2 the
    // code is the one typed on step 1.
    fun signIn() {
        loading = true; error = ""
        // A new customer who still needs a name goes on to step 2. Any error clears loading and
        // shows the message on the current step.
        app.login(mobile, code, name, onFail = { error = it; loading = false },
                  onNeedsName = { loading = false; step = 2 })
    }
    fun sendCode() {
        // The keyboard's onDone calls this whatever the button state is, so the length check is
        // repeated here.
        if (mobile.length != 10) { error = "Please enter your 10-digit mobile number."; return }
        loading = true; error = ""
        app.requestOtp(mobile, onFail = { error = it; loading = false }) { info ->
            code = ""
            // A resend from step 1 also goes through here, so it clears the code, keeps step 1 and
            // restarts the 30-second wait.
            if (info.required) { loading = false; step = 1; resendIn = 30 }
            else signIn() // No code required: sign in directly.
        }
    }
    // Signs in as soon as a full code has been entered on step 1.
    LaunchedEffect(code) {
        // Typing the sixth digit relaunches this effect with a 6-character code, which signs in
        // without a button press. The step check stops it firing when code changes on other steps.
        if (step == 1 && code.length == 6 && !loading) signIn()
    }

    // The brand gradient fills the screen; statusBarsPadding keeps the logo
    // below the status bar, and the form card pads for the nav bar and the
    // keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Brand.blue900, Brand.blue800, Brand.blue600)))
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives this header the height the form card does not use, so the header
        // shrinks when the keyboard opens and imePadding grows the card.
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(painter = painterResource(R.drawable.imk_logo), contentDescription = null,
                Modifier.size(112.dp).clip(RoundedCornerShape(28.dp)))
            Spacer(Modifier.height(16.dp))
            Text(app.config.shopName, color = Brand.white, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            Text("Gifts on every purchase.\nSave, add money and get extra.",
                color = Brand.white.copy(alpha = 0.82f), fontSize = 15.sp, lineHeight = 21.sp,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both rates come from app.config, formatted by Money.percent.
                Pill("+${Money.percent(app.config.depositPercent)}% on deposits", Brand.gold, Brand.ink)
                Pill("+${Money.percent(app.config.goalPercent)}% on goals", Brand.gold100, Brand.ink)
            }
        }

        // clip comes before background so only the top corners are rounded. The inset paddings
        // come before verticalScroll so the scroll area sits above the nav bar and keyboard, while
        // the inner padding scrolls with the content.
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp))
                .background(Brand.page)
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
        // Each branch shows its own error Notice, so a message set by a callback appears on
        // whatever step is current.
        when (step) {
            0 -> {
                Text("Log in with your mobile", style = Type.title)
                Text("Use the number you shop with. New here? We will make your account in a moment.",
                    style = Type.soft)
                Field(
                    value = mobile,
                    onValueChange = { mobile = it.filter(Char::isDigit).take(10) },
                    label = "Mobile number",
                    keyboardType = KeyboardType.Number,
                    prefix = "+91  ",
                    maxLength = 10,
                    onDone = { sendCode() }
                )
                if (error.isNotEmpty()) Notice(error, Tone.Bad)
                // Enabled only at exactly ten digits, which matches the check inside sendCode.
                PrimaryButton("Get code", onClick = { sendCode() },
                    enabled = mobile.length == 10, loading = loading)
            }
            1 -> {
                Text("Enter the code", style = Type.title)
                Text("We sent a 6-digit code by SMS to +91 $mobile.", style = Type.soft)
                Field(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    label = "6-digit code",
                    keyboardType = KeyboardType.Number,
                    maxLength = 6,
                    onDone = { if (code.length == 6) signIn() }
                )
                if (error.isNotEmpty()) Notice(error, Tone.Bad)
                // A manual fallback to the automatic submit, for example to retry after a failed
                // login without retyping the code.
                PrimaryButton("Log in", onClick = { signIn() },
                    enabled = code.length == 6, loading = loading)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top) {
                    // Keeps the mobile number for editing. The resend countdown is not reset and
                    // keeps ticking on step 0.
                    TextLink("Change number", onClick = { step = 0; code = ""; error = "" })
                    // While the countdown is above zero, only the remaining seconds are shown. At
                    // zero the link calls sendCode again.
                    if (resendIn > 0) Text("Resend in ${resendIn}s",
                        style = Type.soft, modifier = Modifier.padding(8.dp))
                    else TextLink("Send the code again", onClick = { sendCode() })
                }
            }
            else -> {
                // Step 2: ask for a name, then sign in again with it.
                Text("Welcome! 🎉", style = Type.title)
                Text("This number is new to us. What should we call you?", style = Type.soft)
                Field(
                    value = name,
                    onValueChange = { name = it },
                    label = "Your name",
                    maxLength = 60,
                    capitalization = KeyboardCapitalization.Words,
                    onDone = { if (name.trim().length >= 2) signIn() }
                )
                if (error.isNotEmpty()) Notice(error, Tone.Bad)
                PrimaryButton("Create my account", onClick = { signIn() },
                    enabled = name.trim().length >= 2, loading = loading)
            }
        }

        // Tapping this line opens Config.PRIVACY_URL with an ACTION_VIEW intent.
        Text("By continuing you agree to our Privacy Policy.",
            color = Brand.blue600, textAlign = TextAlign.Center, style = Type.soft,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).padding(vertical = 4.dp)
                .clickableLink {
                    // If starting the activity throws, for example because no app can open the
                    // link, the exception is caught and the tap simply does nothing.
                    try {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(Config.PRIVACY_URL)))
                    } catch (e: Exception) {
                    }
                })
        }
    }
}
