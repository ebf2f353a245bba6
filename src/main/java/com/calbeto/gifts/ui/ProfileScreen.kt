/*
 * Renders the customer's profile screen from an AppState. It shows an identity card, an editable
 * name and address form, menu rows that move to other pages or open outside links, and account
 * actions behind confirmation dialogs. The form text lives in local Compose state seeded from
 * app.customer, and Save passes it to app.saveProfile. Two boolean flags drive the logout and
 * delete dialogs. Outside actions go through openUrl, with openWhatsApp building a wa.me link on
 * top of it and copyText serving as the clipboard fallback when no usable shop number is
 * configured.
 */
package com.calbeto.gifts.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.gifts.AppState
import com.calbeto.gifts.Config
import com.calbeto.gifts.Page

@Composable
fun ProfileScreen(app: AppState) {
    val ctx = LocalContext.current
    val c = app.customer

    // Keyed on the stored value, so when the customer's saved name changes the field resets to it
    // and any unsaved typing is dropped. With no customer the field starts empty.
    var name by remember(c?.name) { mutableStateOf(c?.name ?: "") }
    var address by remember(c?.address) { mutableStateOf(c?.address ?: "") }
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Compares trimmed text with the stored values, so adding only leading or trailing spaces does
    // not count as a change. It is always false when there is no customer, which keeps Save
    // disabled.
    val changed = c != null && (name.trim() != c.name || address.trim() != c.address)

    // Keeps only the digits of the configured number, e.g. "+1 (234) 567-8900" becomes
    // "12345678900", 11 digits.
    val shopWhatsapp = app.config.whatsapp.filter { it.isDigit() }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Me", style = Type.title)

        // Identity card
        Panel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(60.dp)
                        .clip(CircleShape)
                        .background(Brand.blue900),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows the first character of the trimmed name in upper case, or "?" when
                    // there is no customer or name. A name of only spaces trims to "", so take(1)
                    // yields "" and the circle stays empty.
                    Text(
                        (c?.name?.trim()?.take(1) ?: "?").uppercase(),
                        color = Brand.white,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Column(Modifier.padding(start = 14.dp)) {
                    Text(c?.name ?: "", style = Type.section)
                    // The country prefix is fixed text. With no customer this shows "+91 " alone.
                    Text("+91 ${c?.mobile ?: ""}", style = Type.soft)
                }
            }
        }

        // Edit profile
        Panel {
            Text("My details", style = Type.section)
            Gap(10.dp)
            Field(
                name,
                { name = it },
                "Name",
                capitalization = KeyboardCapitalization.Words,
                maxLength = 60
            )
            Gap(10.dp)
            Field(
                address,
                { address = it },
                "Delivery address",
                singleLine = false,
                minLines = 3,
                maxLength = 400,
                capitalization = KeyboardCapitalization.Sentences
            )
            Gap(12.dp)
            // Enabled only when something differs from the stored values and the trimmed name has
            // at least two characters, e.g. " A " trims to "A", length 1, so Save stays off. The
            // completion callback given to saveProfile is empty.
            PrimaryButton(
                "Save changes",
                { app.saveProfile(name, address) {} },
                enabled = changed && name.trim().length >= 2
            )
        }

        // Self-serve menu
        Panel(elevation = 4.dp) {
            MenuRow("📦", "My orders") { app.open(Page.Orders) }
            Hairline()
            MenuRow("🤝", "Refer & earn") { app.open(Page.Refer) }
            Hairline()
            MenuRow("💸", "Withdraw money") { app.open(Page.Withdraw) }
            // The row appears only when at least 10 digits remain after filtering. The delete
            // dialog uses the same threshold to choose WhatsApp over the clipboard.
            if (shopWhatsapp.length >= 10) {
                Hairline()
                MenuRow("💬", "Chat with the shop on WhatsApp") {
                    val mobile = c?.mobile ?: ""
                    openWhatsApp(
                        ctx, shopWhatsapp,
                        "Hello, I need help with my gift wallet ($mobile)."
                    )
                }
            }
            Hairline()
            MenuRow("🔒", "Privacy policy") {
                openUrl(ctx, Config.PRIVACY_URL)
            }
        }

        // Session / account
        Panel(elevation = 4.dp) {
            MenuRow("🚪", "Log out") { confirmLogout = true }
            Hairline()
            MenuRow("🗑️", "Delete my account", danger = true) { confirmDelete = true }
        }

        Text(
            "${app.config.shopName}  ·  app version ${Config.APP_VERSION}",
            Modifier.fillMaxWidth(),
            color = Brand.inkFaint,
            textAlign = TextAlign.Center,
            style = Type.soft
        )
        Gap(8.dp)
    }

    // Dialogs are drawn after the Column so they overlay the screen. Each button clears its flag
    // before acting, which closes the dialog.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; app.logout() }) { Text("Log out") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text("Cancel") }
            },
            title = { Text("Log out?") },
            text = { Text("You can always log back in with your mobile number and OTP.") }
        )
    }

    // The confirm button sends the deletion request through WhatsApp when a shop number of 10 or
    // more digits exists. Otherwise it copies the same message and shows a toast telling the user
    // to send it themselves.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    val mobile = c?.mobile ?: ""
                    val msg = "Please delete my gift wallet account ($mobile)."
                    if (shopWhatsapp.length >= 10) openWhatsApp(ctx, shopWhatsapp, msg)
                    else copyText(ctx, msg, app)
                }) { Text("Send via WhatsApp") }
            },
            dismissButton = {
                Row(verticalAlignment = Alignment.Top) {
                    // Two buttons share the dismiss slot, set in a Row so they sit side by side.
                    // This one opens the online deletion steps.
                    TextButton(onClick = {
                        confirmDelete = false
                        openUrl(ctx, Config.DELETE_URL)
                    }) { Text("Steps online") }
                    TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
                }
            },
            title = { Text("Delete your account?") },
            text = {
                Text(
                    "This removes your login and personal details. Your gift-card purchase history may be retained for a few days for tax and fraud-prevention records. We'll confirm once it's done."
                )
            }
        )
    }
}

// danger: shows the label in red, used for the destructive account row.
@Composable
private fun MenuRow(
    icon: String,
    label: String,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    // The clip comes before clickable so the touch ripple stays inside the rounded corners.
    // weight(1f) on the label pushes the chevron to the right edge.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, fontSize = 20.sp)
        Text(
            label,
            Modifier
                .padding(start = 14.dp)
                .weight(1f),
            color = if (danger) Brand.red else Brand.ink,
            fontWeight = FontWeight.SemiBold,
            style = Type.body
        )
        Text("›", color = Brand.inkFaint, fontSize = 22.sp)
    }
}

/**
 * Any exception from startActivity is swallowed, e.g. when no installed app handles the URL, so
 * the tap then does nothing visible.
 */
private fun openUrl(ctx: Context, url: String) {
    try {
        ctx.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )
        )
    } catch (_: Exception) {
    }
}

internal fun openWhatsApp(ctx: Context, phone: String, text: String) {
    // A 10-digit number gets 91 in front, e.g. "9876543210" becomes "919876543210". Any other
    // length passes unchanged. The text is URI-encoded so spaces and parentheses survive in the
    // query string.
    val num = if (phone.length == 10) "91$phone" else phone
    openUrl(ctx, "https://wa.me/$num?text=" + Uri.encode(text))
}

private fun copyText(ctx: Context, text: String, app: AppState) {
    // The message goes on the clipboard as plain text labelled "message", and the toast tells the
    // user to paste it to the shop.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("message", text))
    app.toast("Message copied. Please send it to the shop.")
}
