/*
 * Holds the shared Compose pieces the screens are built from: cards, buttons, a text field,
 * notices, rows, headers and a ledger line, all styled from Brand and Type. Nearly all of them are
 * stateless: callers own the values and pass lambdas, so, for example, Field only trims and
 * forwards text and never holds it. PrimaryButton and GoldButton both go through FilledButton,
 * which turns a busy flag into both a spinner and a disabled state. LightStatusBarIcons is the one
 * piece that changes the window, and it hands its cleanup to Compose for when it leaves
 * composition.
 */
package com.calbeto.gifts.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsControllerCompat
import com.calbeto.gifts.Dates
import com.calbeto.gifts.LedgerEntry
import com.calbeto.gifts.Money

// =====================================================================
//  The small parts every screen is built from.
// =====================================================================

/** White rounded card; clickable when onClick is given. */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    fill: Color = Brand.white,
    border: Color = Brand.line,
    padding: Dp = 16.dp,
    elevation: Dp = 0.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape is shared by the shadow, clip and border so all three follow the same 20dp
    // corners.
    val shape = RoundedCornerShape(20.dp)
    // Order matters: the caller's modifier comes first, the shadow is drawn before clipping so it
    // is not cut off, the clip comes before the fill so the fill is rounded, and clickable sits
    // before padding so the whole card, padding included, takes taps.
    Column(
        modifier.fillMaxWidth().shadow(elevation, shape).clip(shape).background(fill).border(1.dp, border, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        content = content,
    )
}

/** Empty space; works in rows and columns alike. */
@Composable
fun Gap(size: Dp) = Spacer(Modifier.size(size))

/**
 * A full-width 1dp divider in the line colour.
 */
@Composable
fun Hairline(modifier: Modifier = Modifier) =
    Box(modifier.fillMaxWidth().height(1.dp).background(Brand.line))

/** fraction is 0.0..1.0. */
@Composable
fun ProgressBar(fraction: Float) {
    // The track is a rounded pale bar; the filled part is drawn inside it at a share of its width.
    Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)).background(Brand.gold50)) {
        // The fraction is clamped, so 1.4 shows a full bar and -0.2 an empty one; 0.25 fills a
        // quarter of the track.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().clip(RoundedCornerShape(50)).background(Brand.gold))
    }
}

/**
 * No image loader is used: an emoji or short text mark shows as it is, anything else (a picture
 * link, nothing) as a plain gift mark.
 */
@Composable
fun GiftImage(img: String, modifier: Modifier = Modifier, fontSize: TextUnit = 48.sp) {
    // Trimmed text of 1 to 8 chars with no '/' or '.' is shown as it is; a file name such as
    // cake.png contains '.' and falls back to the gift mark, as does empty text. Length counts
    // UTF-16 chars, so a long emoji sequence with joiners can pass 8 and fall back too.
    val mark = img.trim().takeIf { it.isNotEmpty() && it.length <= 8 && '/' !in it && '.' !in it } ?: "🎁"
    Box(modifier.background(Brand.gold50), contentAlignment = Alignment.Center) {
        Text(mark, fontSize = fontSize, textAlign = TextAlign.Center)
    }
}

/** Full-width dark blue button; loading keeps the label and shows a spinner beside it. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false) =
    FilledButton(text, onClick, enabled, loading, Brand.blue900, Brand.white, Brand.blue100)

/** Full-width gold button, for the money-making actions. */
@Composable
fun GoldButton(text: String, onClick: () -> Unit, enabled: Boolean = true, busy: Boolean = false) =
    FilledButton(text, onClick, enabled, busy, Brand.gold, Brand.ink, Brand.gold100)

/**
 * Both filled buttons share this. Busy also disables the button, and the disabled colours pair the
 * faded fill with the soft ink.
 */
@Composable
private fun FilledButton(text: String, onClick: () -> Unit, enabled: Boolean, busy: Boolean, fill: Color, ink: Color, faded: Color) {
    Button(
        onClick = onClick,
        enabled = enabled && !busy,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = fill, contentColor = ink,
            disabledContainerColor = faded, disabledContentColor = Brand.inkSoft),
    ) {
        // The spinner goes before the label, which stays visible, so a busy button still says what
        // it is doing.
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), color = ink, strokeWidth = 2.dp)
            Gap(10.dp)
        }
        Text(text, fontWeight = FontWeight.Bold, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun OutlineButton(text: String, onClick: () -> Unit) {
    // It uses the same 50dp height and 16dp corners as the filled buttons so they stack evenly.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Brand.blue900),
    ) { Text(text, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
}

@Composable
fun TextLink(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = Brand.blue600) {
    // The clip comes before the click so the ripple is rounded, and the padding comes after it so
    // the 8dp margin around the text is also tappable.
    Text(
        text, modifier.clip(RoundedCornerShape(8.dp)).clickableLink(onClick).padding(8.dp),
        color = color, fontWeight = FontWeight.SemiBold, style = Type.body,
    )
}

/**
 * It marks the element as a button for accessibility services as well as making it clickable.
 */
fun Modifier.clickableLink(onClick: () -> Unit): Modifier = clickable(role = Role.Button, onClick = onClick)

@Composable
fun Pill(text: String, bg: Color, fg: Color, modifier: Modifier = Modifier) {
    Text(
        text, modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

/** A choice among a few; the selected one is filled dark blue. */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A 50 percent corner gives fully round pill ends whatever the text's length.
    val shape = RoundedCornerShape(50)
    Text(
        text,
        Modifier.clip(shape).background(if (selected) Brand.blue900 else Brand.white)
            .border(1.dp, if (selected) Brand.blue900 else Brand.line, shape)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Brand.white else Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** − qty + */
@Composable
fun Stepper(qty: Int, onMinus: () -> Unit, onPlus: () -> Unit) {
    // The count is only shown here; any limit, and what pressing minus at one does, is up to
    // onMinus and onPlus.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(Brand.gold50).border(1.dp, Brand.gold100, RoundedCornerShape(50)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepperKey("−", onMinus)
        Text("$qty", Modifier.padding(horizontal = 6.dp), color = Brand.ink, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        StepperKey("+", onPlus)
    }
}

@Composable
private fun StepperKey(mark: String, onClick: () -> Unit) {
    Text(
        mark, Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp),
        color = Brand.goldDeep, fontWeight = FontWeight.Bold, fontSize = 18.sp,
    )
}

@Composable
fun Notice(text: String, tone: Tone) {
    // This when has no else, so every Tone value needs a colour pair here or the code will not
    // compile.
    val (bg, fg) = when (tone) {
        Tone.Info -> Brand.blue50 to Brand.blue900
        Tone.Good -> Brand.green50 to Brand.green
        Tone.Warn -> Brand.gold50 to Color(0xFF7A4A00)
        Tone.Bad -> Brand.red50 to Brand.red
    }
    Text(
        text, Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(bg).padding(horizontal = 14.dp, vertical = 12.dp),
        color = fg, fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium,
    )
}

/** Outlined text field; the text is cut at maxLength and the keyboard's Done runs onDone. */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    prefix: String = "",
    maxLength: Int = 200,
    singleLine: Boolean = true,
    minLines: Int = 1,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    onDone: (() -> Unit)? = null,
) {
    // Input past maxLength is cut rather than refused, so a longer paste keeps its first maxLength
    // chars.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(maxLength)) },
        label = { Text(label) },
        placeholder = if (placeholder.isEmpty()) null else ({ Text(placeholder) }),
        prefix = if (prefix.isEmpty()) null else ({ Text(prefix) }),
        singleLine = singleLine,
        minLines = minLines,
        keyboardOptions = KeyboardOptions(capitalization = capitalization, keyboardType = keyboardType,
            imeAction = if (singleLine) ImeAction.Done else ImeAction.Default),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * A centred spinner with 48dp of room above and below, used while a tab's data loads.
 */
@Composable
fun LoadingBox() {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Brand.blue900)
    }
}

@Composable
fun EmptyState(mark: String, title: String, body: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(mark, fontSize = 44.sp)
        Text(title, style = Type.section, textAlign = TextAlign.Center)
        Text(body, style = Type.soft, textAlign = TextAlign.Center)
    }
}

/** Page title with a back arrow; pads for the status bar itself. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    // The header pads for the status bar itself, so screens using it, such as AddMoneyScreen, add
    // only navigation-bar and keyboard padding.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("‹ Back", Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onBack).padding(10.dp),
            color = Brand.blue900, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(title, Modifier.padding(start = 4.dp), style = Type.title)
    }
}

@Composable
fun SectionHeader(text: String) = Text(text, style = Type.section)

@Composable
fun KeyValueRow(key: String, value: String, bold: Boolean = false, valueColor: Color = Brand.ink) {
    // The key takes all spare width, so the value sits at the right edge and a long key wraps
    // instead of pushing the value off.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(key, Modifier.weight(1f), style = Type.body, color = Brand.inkSoft)
        Text(value, style = Type.body, color = valueColor, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}

/** One wallet movement: what, when, how much, and the balance after it. */
@Composable
fun LedgerRow(entry: LedgerEntry) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank label falls back to the entry's raw type string.
            Text(entry.label.ifBlank { entry.type }, style = Type.body, fontWeight = FontWeight.SemiBold)
            if (entry.note.isNotBlank()) Text(entry.note, style = Type.soft)
            // The friendly date is followed by whether the entry moved the user's own money or
            // gift money.
            Text(Dates.friendly(entry.createdAt) + if (entry.isOwnMoney) "  ·  own money" else "  ·  gift money",
                style = Type.soft, color = Brand.inkFaint, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Negative amounts are red; zero and positive ones are green.
            Text(Money.signed(entry.amountP), color = if (entry.amountP < 0) Brand.red else Brand.green, fontWeight = FontWeight.Bold)
            Text("Balance ${Money.rupees(entry.balanceP)}", style = Type.soft, fontSize = 12.sp)
        }
    }
}

/** Light status-bar icons while shown, for the dark splash and login; dark ones again after. */
@Composable
fun LightStatusBarIcons() {
    // Keyed on the view, so the icons are switched once per view, not on every recomposition.
    val view = LocalView.current
    DisposableEffect(view) {
        // The controller is null when the view's context is not an Activity (a wrapped context,
        // for one), and then nothing is changed.
        val controller = (view.context as? Activity)?.window?.let { WindowInsetsControllerCompat(it, view) }
        controller?.isAppearanceLightStatusBars = false
        // The controller is handed to StatusBarIconsDisposable, which Compose disposes when this
        // leaves composition or the view changes.
        StatusBarIconsDisposable(controller)
    }
}
