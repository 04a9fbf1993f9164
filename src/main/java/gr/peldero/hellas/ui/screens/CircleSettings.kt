/*
 * Shows an admin's circle of members in settings and lets the admin add members and send them
 * invite links. CircleSection loads the circle with an authenticated GET through Hellas.api and
 * keeps the enabled flag, seat limit and member list in remembered state. It reloads whenever
 * reloadKey is bumped. A member who has not joined gets a button that requests a fresh invite link
 * and passes it to shareLink. The new-member button opens NewMemberDialog, whose onCreated
 * callback closes the dialog, triggers a reload and shares the returned link.
 */
package gr.peldero.hellas.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.components.SettingSection
import gr.peldero.hellas.ui.theme.hellasColors
import kotlinx.coroutines.launch
import org.json.JSONObject

// ---- Circle (admin's group of members) ------------------------------------
//
// Loaded from the relay's /circle endpoint and shown only when the circle is
// enabled there. New members get their invite link through the system share
// sheet.

private data class Member(
    val number: String,
    val name: String,
    val username: String,
    val joined: Boolean
)

/** Hands the invite text with the link to another app as plain text through
 *  the system share sheet. */
private fun shareLink(ctx: Context, name: String, link: String) {
    /**
     * The greeting uses the member's name, and the link is inserted as given inside the numbered
     * steps.
     */
    val body = buildString {
        append("Γεια σου ").append(name).append("! Σου στέλνω την εφαρμογή See2P για να μιλάμε με ασφάλεια (μηνύματα και βιντεοκλήσεις).")
        append("\n\n")
        append("1) Πάτησε αυτό το link: ").append(link).append('\n')
        append("2) Πάτησε «Λήψη εφαρμογής» και μετά «Εγκατάσταση».").append('\n')
        append("3) Πάτησε «Άνοιγμα» — η εφαρμογή είναι έτοιμη με τον λογαριασμό σου, χωρίς κωδικό.")
        append("\n\n")
        append("Το link ισχύει μία φορά, για 3 ημέρες.")
    }
    /**
     * Any failure to start the chooser, such as no app accepting plain text, is swallowed, so
     * callers get no signal that nothing was shared.
     */
    try {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, body)
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when ctx is not an Activity.
        ctx.startActivity(Intent.createChooser(send, "Αποστολή στο μέλος").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Throwable) {}
}

@Composable
fun CircleSection() {
    val ctx = LocalContext.current
    val c = hellasColors
    val scope = rememberCoroutineScope()
    // Starts false, so nothing renders until a load reports the circle as enabled.
    val enabled = remember { mutableStateOf(false) }
    // Seat cap reported by the relay.
    val limitState = remember { mutableIntStateOf(0) }
    val members = remember { mutableStateOf<List<Member>>(emptyList()) }
    // Only a trigger: incrementing it restarts the LaunchedEffect below and refetches the circle.
    val reloadKey = remember { mutableIntStateOf(0) }
    val showNew = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Runs on first composition and again on each reloadKey change. A failed request changes no
    // state, so the section keeps its last loaded data, or stays hidden if no load has succeeded.
    LaunchedEffect(reloadKey.intValue) {
        runCatching { Hellas.api.authed("GET", "/circle") }.onSuccess { j ->
            enabled.value = j.optBoolean("enabled")
            limitState.intValue = j.optInt("limit")
            val arr = j.optJSONArray("members")
            // A missing "members" array gives a length of 0 and an empty list, so the arr!! below
            // is reached only when arr is non-null.
            members.value = (0 until (arr?.length() ?: 0)).map { i ->
                val o = arr!!.getJSONObject(i)
                Member(o.optString("number"), o.optString("name"), o.optString("username"), o.optBoolean("joined"))
            }
        }
    }

    // The LaunchedEffect must be called before this return, or the load that turns enabled on
    // would never run.
    if (!enabled.value) return  // hidden entirely while the circle is disabled

    SettingSection("Η ομάδα μου") {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // For example, 2 members with a limit of 5 read as "2 of 5".
            Text("Μέλη: ${members.value.size} από ${limitState.intValue}", color = c.textPrimary, fontSize = 15.sp)
            Text(
                "Τα μέλη σου βλέπουν μόνο εσένα και το ένα το άλλο. Τους στέλνεις έναν σύνδεσμο και μπαίνουν αμέσως, χωρίς κωδικό.",
                modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
                color = c.textSecondary, fontSize = 12.sp,
            )

            for (m in members.value) {
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${m.name} · #${m.number}", color = c.textPrimary, fontSize = 15.sp)
                        // The joined flag from the server picks the status line and whether the
                        // invite button appears.
                        Text(if (m.joined) "✅ Συνδεδεμένο" else "⏳ Δεν έχει συνδεθεί ακόμη", color = c.textSecondary, fontSize = 12.sp)
                    }
                    if (!m.joined) {
                        // Each tap posts this member's number to request a new link. On success it
                        // opens the share sheet and clears any earlier error.
                        TextButton(onClick = {
                            scope.launch {
                                runCatching {
                                    val body = JSONObject().put("number", m.number)
                                    Hellas.api.authed("POST", "/circle/invite", body)
                                }.onSuccess { j ->
                                    shareLink(ctx, m.name, j.optString("link"))
                                    error.value = null
                                }.onFailure { e ->
                                    val msg = e.message ?: "Αποτυχία"
                                    // Only the rate_limited code gets friendly text; any other
                                    // failure message is shown raw.
                                    error.value = if (msg.contains("rate_limited")) "Πολλές αποστολές σήμερα — δοκίμασε αύριο." else msg
                                }
                            }
                        }) { Text("📨  Αποστολή στο μέλος") }
                    }
                }
            }

            val err = error.value
            // This one error line is shared by the invite buttons and cleared when the new-member
            // dialog opens.
            if (err != null) Text(err, modifier = Modifier.padding(top = 4.dp), color = c.accent, fontSize = 13.sp)

            Spacer(Modifier.height(6.dp))
            // Only offer a new member while seats remain.
            if (members.value.size < limitState.intValue) {
                Button(onClick = { error.value = null; showNew.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("+ Νέο μέλος")
                }
            }
        }
    }

    if (showNew.value) {
        // onCreated hides the dialog, then bumps reloadKey so the new member appears in the list,
        // then shares the link.
        NewMemberDialog(
            onDismiss = { showNew.value = false },
            onCreated = { name, link ->
                showNew.value = false
                reloadKey.intValue++
                shareLink(ctx, name, link)
            },
        )
    }
}

@Composable
private fun NewMemberDialog(
    onDismiss: () -> Unit,
    onCreated: (name: String, link: String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("") }
    // The field's filter keeps this to digits only and at most 8 characters.
    val num = remember { mutableStateOf("") }     // optional number preference
    val phone = remember { mutableStateOf("") }   // contact; InviteFields checks only the username
    // Cleared on every edit, so a message only describes the last attempt.
    val err = remember { mutableStateOf<String?>(null) }
    // True while the request runs. It disables both buttons and blocks outside dismissal, so the
    // dialog cannot close mid-request.
    val busy = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy.value,
                onClick = {
                    if (name.value.isBlank()) { err.value = "Συμπλήρωσε όνομα"; return@TextButton }
                    if (user.value.isBlank()) { err.value = "Συμπλήρωσε όνομα χρήστη"; return@TextButton }
                    InviteFields.check(user.value, "")?.let { err.value = it; return@TextButton }
                    val n = num.value
                    if (n.isNotEmpty() && !n.matches(Regex("^[1-9][0-9]{2,7}$"))) {
                        // The regex requires a first digit of 1–9 followed by 2–7 digits. For
                        // example, "120" passes, while "012" and "12" fail. The input filter
                        // already limits length to 8, so this mainly enforces the minimum length
                        // and no leading zero.
                        err.value = "Αριθμός: 3–8 ψηφία, χωρίς αρχικό 0"
                        return@TextButton
                    }
                    busy.value = true
                    scope.launch {
                        runCatching {
                            val body = JSONObject()
                                .put("name", name.value)
                                .put("username", user.value)
                                .put("contact", phone.value)
                            // The number is sent only when the admin typed one, so an empty field
                            // leaves the choice to the relay.
                            if (n.isNotEmpty()) body.put("number", n)
                            Hellas.api.authed("POST", "/circle/member", body)
                        }.onSuccess { j ->
                            onCreated(name.value, j.optString("link"))
                        }.onFailure { e ->
                            val msg = e.message ?: "Αποτυχία"
                            // member_limit_reached and rate_limited map to friendly text, and
                            // anything else shows the raw message.
                            err.value = if (msg.contains("member_limit_reached")) "Έφτασες το όριο μελών."
                                else if (msg.contains("rate_limited")) "Πολλές αποστολές σήμερα — δοκίμασε αύριο."
                                else msg
                            // busy is reset only on failure, because success leaves the dialog
                            // through onCreated.
                            busy.value = false
                        }
                    }
                },
            ) { Text(if (busy.value) "Δημιουργία…" else "Δημιουργία + αποστολή") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy.value) { Text("Άκυρο") } },
        title = { Text("Νέο μέλος", fontSize = 16.sp) },
        text = {
            Column {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it; err.value = null }, label = { Text("Όνομα") }, singleLine = true)
                OutlinedTextField(value = user.value, onValueChange = { user.value = it; err.value = null }, label = { Text("Όνομα χρήστη") }, singleLine = true)
                // Non-digits are dropped and input is capped at 8 characters as the user types.
                // For example, pasting "12a3456789" keeps "12345678".
                OutlinedTextField(value = num.value, onValueChange = { num.value = it.filter(Char::isDigit).take(8); err.value = null }, label = { Text("Προτιμώμενος αριθμός (προαιρετικό)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                OutlinedTextField(value = phone.value, onValueChange = { phone.value = it; err.value = null }, label = { Text("Τηλέφωνο (υποχρεωτικό)") }, singleLine = true)
                val e = err.value
                if (e != null) Text(e, modifier = Modifier.padding(top = 6.dp), color = hellasColors.accent, fontSize = 13.sp)
            }
        },
    )
}
