/*
 * Draws the sign-in screen: one tab signs in with a login and password, the other creates an
 * account from an invite code, and a dialog sets a new password from a recovery code. Both tabs
 * send their network call through the local run helper. It sets busy, clears the old messages,
 * launches the call on the composition's scope and turns any thrown error into text with errText.
 * The recovery dialog has its own busy and error state, and reports success back only through
 * onDone, which fills the info line. All field values are remembered state, kept across
 * recompositions while the screen stays composed.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.theme.hellasColors
import kotlinx.coroutines.launch
import gr.peldero.hellas.ui.screens.ComposableSingletonsV2Screens as V2

/** Sign-in: an existing account (number or username + password) or a new one from an invite code. */
@Composable
fun LoginScreen(prefillToken: String?, onScanQR: () -> Unit) {
    val c = hellasColors
    val scope = rememberCoroutineScope()
    // A code handed in (scanned, from a link) opens the new-account tab with it filled in.
    var tab by remember(prefillToken) { mutableIntStateOf(if (prefillToken != null) 1 else 0) }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Keyed the same way, so a newly handed-in token replaces whatever was typed in the code
    // field; a null token gives an empty field.
    var code by remember(prefillToken) { mutableStateOf(prefillToken.orEmpty()) }
    var username by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // error is drawn in the danger colour and info in the success colour. run clears both, and
    // each tab click clears error but leaves info.
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // While busy, both submit buttons are disabled and show a spinner instead of their label, so a
    // second tap cannot start a parallel request.
    var busy by remember { mutableStateOf(false) }
    var showRecover by remember { mutableStateOf(false) }

    // The session flow carries success on to the tab screens; only failures land here.
    fun run(block: suspend () -> Unit) {
        // Cleared before the launch so a message from an earlier attempt never sits next to the
        // spinner of a new one.
        busy = true; error = null; info = null
        scope.launch {
            // runCatching keeps any exception from escaping the coroutine; a failure becomes the
            // error text and success changes nothing here.
            runCatching { block() }.onFailure { error = it.errText() }
            // Reached after both outcomes because runCatching does not rethrow, so the buttons
            // always come back.
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize().background(c.background).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Text("SEE2P", color = c.textPrimary, fontSize = 34.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.CenterHorizontally))
        PrimaryTabRow(selectedTabIndex = tab, containerColor = c.background) {
            Tab(selected = tab == 0, onClick = { tab = 0; error = null }, text = V2.signInTab)
            Tab(selected = tab == 1, onClick = { tab = 1; error = null }, text = V2.newAccountTab)
        }
        if (tab == 0) {
            OutlinedTextField(login, { login = it }, label = V2.loginLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(password, { password = it }, label = V2.passwordLabel, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            Button(
                onClick = { run { Hellas.login(login.trim(), password) } },
                enabled = !busy && login.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { if (busy) CircularProgressIndicator(Modifier.size(18.dp)) else Text("Σύνδεση") }
            // Only opens the dialog; the dialog itself is composed after the Column.
            TextButton(onClick = { showRecover = true }, content = V2.forgotPasswordLabel)
        } else {
            OutlinedTextField(code, { code = it }, label = V2.inviteCodeLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedButton(onClick = onScanQR, modifier = Modifier.fillMaxWidth(), content = V2.scanInviteContent)
            OutlinedTextField(username, { username = it }, label = V2.usernameLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(displayName, { displayName = it }, label = V2.displayNameLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(newPassword, { newPassword = it }, label = V2.newPasswordLabel, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            // InviteFields.check runs before run, so a validation message appears without touching
            // busy or clearing info. A non-null result blocks the request. Otherwise the username
            // is trimmed and lowercased and the code goes through InviteFields.codeFrom. The
            // button is enabled by a non-blank code alone, so the other fields rely on this check.
            Button(
                onClick = {
                    val bad = InviteFields.check(username, newPassword)
                    if (bad != null) error = bad
                    else run { Hellas.redeem(InviteFields.codeFrom(code), username.trim().lowercase(), newPassword, displayName) }
                },
                enabled = !busy && code.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { if (busy) CircularProgressIndicator(Modifier.size(18.dp)) else Text("Δημιουργία λογαριασμού") }
        }
        error?.let { Text(it, color = c.danger) }
        info?.let { Text(it, color = c.success) }
    }

    // onDone stores the dialog's message in info and closes it; dismissing leaves info as it was.
    if (showRecover) RecoverDialog(onDone = { info = it; showRecover = false }, onDismiss = { showRecover = false })
}

/** "Ανάκτηση λογαριασμού": a recovery code sets a new password. */
@Composable
private fun RecoverDialog(onDone: (String) -> Unit, onDismiss: () -> Unit) {
    // This scope belongs to the dialog. Closing the dialog mid-request removes it from
    // composition, which cancels the scope and the running recover call with it.
    val scope = rememberCoroutineScope()
    // Held as MutableState objects, not delegated properties, so recoverAccount can read the
    // fields and write err and busy directly.
    val user = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Confirm stays disabled until username and code are non-blank and the new password is at
    // least 12 characters long; an 11-character password keeps it off.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = V2.recoverTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(user.value, { user.value = it }, label = V2.recoverUsernameLabel, singleLine = true)
                OutlinedTextField(code.value, { code.value = it }, label = V2.recoveryCodeLabel, singleLine = true)
                OutlinedTextField(pw.value, { pw.value = it }, label = V2.recoverPasswordLabel, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                // This error belongs to the dialog and is separate from LoginScreen's error line.
                err.value?.let { Text(it, color = hellasColors.danger, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value && user.value.isNotBlank() && code.value.isNotBlank() && pw.value.length >= 12,
                onClick = {
                    busy.value = true; err.value = null
                    scope.launch { recoverAccount(user, code, pw, onDone, err, busy) }
                },
                content = V2.setPasswordLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = V2.recoverCancelLabel) },
    )
}

private suspend fun recoverAccount(
    user: MutableState<String>,
    code: MutableState<String>,
    pw: MutableState<String>,
    onDone: (String) -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Username, code and password are passed exactly as typed, with no trimming, unlike the
    // sign-in tab.
    runCatching { Hellas.api.recover(user.value, code.value, pw.value) }
        .onSuccess {
            // The value returned by recover is shown as the number of recovery codes left.
            onDone("Ο κωδικός άλλαξε — συνδέσου με τον νέο. Απομένουν $it κωδικοί ανάκτησης.")
        }
        .onFailure { err.value = it.errText() }
    // Cleared after both success and failure.
    busy.value = false
}
