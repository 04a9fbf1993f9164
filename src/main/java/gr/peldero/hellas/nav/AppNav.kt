package gr.peldero.hellas.nav

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.call.CallService
import gr.peldero.hellas.call.InviteBus
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.data.ContactQr
import gr.peldero.hellas.data.InviteLink
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.UiPrefs
import gr.peldero.hellas.ui.components.SeeNavBar
import gr.peldero.hellas.ui.components.SeeTab
import gr.peldero.hellas.ui.screens.CallsScreen
import gr.peldero.hellas.ui.screens.ChatListScreen
import gr.peldero.hellas.ui.screens.ContactsScreen
import gr.peldero.hellas.ui.screens.IncomingCallScreen
import gr.peldero.hellas.ui.screens.LoginScreen
import gr.peldero.hellas.ui.screens.NumberChatScreen
import gr.peldero.hellas.ui.screens.P2PCallScreen
import gr.peldero.hellas.ui.screens.QrScannerScreen
import gr.peldero.hellas.ui.screens.SafetyNumberScreen
import gr.peldero.hellas.ui.screens.SettingsScreen
import gr.peldero.hellas.ui.screens.VmReason
import gr.peldero.hellas.ui.screens.VoicemailScreen
import gr.peldero.hellas.ui.theme.hellasColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Root of the app UI: the login screen until a session exists, then the tab
 *  screens, opened chats and the call screens. */
@Composable
fun AppRoot(
    initialInviteCode: String? = null,
    lockedCallOnly: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Start the call service once there is a live session.
    val session by Hellas.session.collectAsState()
    LaunchedEffect(session) {
        // Reruns on every session change; only a non-null session starts the service, and nothing
        // here stops it when the session goes away.
        if (session != null) CallService.start(context)
    }
    val incoming by CallBus.incoming.collectAsState()
    var screen by remember { mutableStateOf<Screen>(Screen.Chats) }
    /** Screen to return to when a call ends or a ringing call is declined. */
    var back by remember { mutableStateOf<Screen>(Screen.Chats) }
    /** Non-null while an outgoing dial is resolving; drives the
     *  "Κλήση σε …" waiting dialog. */
    var dialing by remember { mutableStateOf<String?>(null) }
    /** The one outgoing dial in flight; cancelled from the waiting dialog. */
    val dialJob = remember { mutableStateOf<Job?>(null) }
    /** Why the last outgoing dial didn't connect, shown in a dialog. */
    var callError by remember { mutableStateOf<String?>(null) }
    val inviteCode by InviteBus.code.collectAsState()
    /** Invite code scanned before login, handed on to the login screen. */
    var scannedCode by remember { mutableStateOf<String?>(null) }
    val openActive by CallBus.openActive.collectAsState()
    val openChat by CallBus.openChat.collectAsState()
    val adminCall by CallBus.adminCall.collectAsState()

    // A fresh incoming call jumps to the ring screen unless a call is already shown.
    LaunchedEffect(incoming) {
        val inc = incoming
        // A new incoming call replaces one already ringing, but never an active call screen.
        if (inc != null && screen !is Screen.Call) screen = Screen.Ringing(inc)
    }
    // Call accepted from outside the app UI: open the in-call screen.
    LaunchedEffect(openActive) {
        val inc = openActive
        if (inc != null) {
            // Same steps as accepting on the ringing screen, minus stopRing and setting inCall.
            // The call screen's effect sets inCall once it is shown.
            Hellas.callProgress(inc.cid, "answering")
            CallLog.begin(inc.cid, inc.number, inc.video, false)
            screen = Screen.Call(inc.cid, inc.number, inc.device, inc.video, false)
            // Reset to null so the flow can deliver the next accepted call, even one equal to this
            // one.
            CallBus.openActive.value = null
        }
    }
    // Requested chat: only consume the request once there is a session to
    // navigate in and the app isn't in call-only mode.
    LaunchedEffect(openChat, session, lockedCallOnly) {
        val n = openChat ?: return@LaunchedEffect
        if (session != null && !lockedCallOnly) {
            screen = Screen.Chat(n, Hellas.name(n))
            // Cleared only after navigating. Until then the effect reruns whenever session or
            // lockedCallOnly changes, and tries again.
            CallBus.openChat.value = null
        }
    }
    // No session yet: show the login screen. The QR scanner can also be opened
    // before login to bring a scanned invite code back to it.
    if (session == null) {
        // While logged out, nothing after this return is composed. That includes the
        // requested-call effect, the back handler and the effect that dismisses the ring screen.
        if (screen is Screen.Scan) {
            QrScannerScreen(
                onScanned = { raw ->
                    val parsed = InviteLink.parse(raw)
                    scannedCode = if (parsed.valid) parsed.code else raw
                    screen = Screen.Chats
                },
                onBack = { screen = Screen.Chats },
            )
            return
        }
        // A scanned code beats the invite bus, which beats the initial invite code.
        val prefill = scannedCode ?: inviteCode ?: initialInviteCode
        LoginScreen(prefillToken = prefill, onScanQR = { screen = Screen.Scan(null) })
        return
    }
    // Requested outgoing call: place it unless another call is shown or ringing.
    LaunchedEffect(adminCall, session, lockedCallOnly) {
        val ac = adminCall ?: return@LaunchedEffect
        // The request is cleared before the checks. A call requested while another call is shown
        // or ringing is dropped, not placed later. Chat requests below instead stay pending until
        // they can be handled.
        CallBus.adminCall.value = null
        if (
            session != null &&
            !lockedCallOnly &&
            screen !is Screen.Call &&
            screen !is Screen.Ringing &&
            CallBus.incoming.value == null
        ) {
            // ac.first is the number and ac.second the video flag. back is not set here, so the
            // call ends on whatever back already holds.
            startCall(scope, dialJob, { dialing = it }, { callError = it }, { screen = it }, ac.first, ac.second)
        }
    }
    // Android back steps up instead of leaving the app.
    BackHandler(enabled = screen !is Screen.Chats) {
        // A safety screen returns to its own chat, and a scan opened from it returns to that
        // safety screen.
        screen = when (val s = screen) {
            is Screen.Safety -> Screen.Chat(s.number, s.name)
            is Screen.Scan -> s.forSafety ?: Screen.Chats
            // Never leave a live or ringing call.
            is Screen.Call, is Screen.Ringing -> s
            // Everything else returns to the Chats tab.
            else -> Screen.Chats
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(hellasColors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Tab screens share the bottom navigation bar.
        val activeTab: SeeTab? = when (screen) {
            Screen.Chats -> SeeTab.CHATS
            Screen.Calls -> SeeTab.CALLS
            Screen.Contacts -> SeeTab.CONTACTS
            Screen.Settings -> SeeTab.SETTINGS
            else -> null
        }
        // This return also skips the waiting and error dialogs drawn at the end of the Box. In
        // call-only mode neither dialog is drawn.
        if (lockedCallOnly && screen !is Screen.Ringing && screen !is Screen.Call) {
            // Call-only mode shows nothing but the ringing and call screens.
            return@Box
        }
        if (activeTab != null) {
            // These collectors exist only while a tab screen is shown.
            val conversations by Hellas.conversations.collectAsState()
            val calls by CallLog.entries.collectAsState()
            val callsSeenAt by UiPrefs.callsSeenAt.collectAsState()
            // Visiting the Calls tab clears the missed-call badge.
            if (activeTab == SeeTab.CALLS) {
                // Keyed on calls so entries added while the tab stays open are marked seen too.
                LaunchedEffect(calls) {
                    UiPrefs.markCallsSeen()
                }
            }
            // Total unread across all conversations (muted excluded) for the badge.
            val unread = remember(conversations) { conversations.sumOf { if (it.muted) 0 else it.unread } }
            // Missed calls newer than the last visit to the Calls tab.
            val missed = remember(calls, callsSeenAt) {
                // Strictly newer: a call stamped exactly at callsSeenAt doesn't count as missed.
                calls.count { it.kind == CallLog.Kind.MISSED && it.ts > callsSeenAt }
            }
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    when (activeTab) {
                        SeeTab.CHATS -> ChatListScreen(
                            onOpenChat = { n, name -> screen = Screen.Chat(n, name) },
                            onOpenSettings = { screen = Screen.Settings },
                            onScanQR = { screen = Screen.Scan(null) },
                        )
                        SeeTab.CALLS -> CallsScreen(
                            onRedial = { n, v ->
                                // Come back to the Calls tab when the call ends.
                                back = Screen.Calls
                                startCall(scope, dialJob, { dialing = it }, { callError = it }, { screen = it }, n, v)
                            },
                            onOpenChat = { n, name -> screen = Screen.Chat(n, name) },
                        )
                        SeeTab.CONTACTS -> ContactsScreen(
                            onOpenChat = { n, name -> screen = Screen.Chat(n, name) },
                            onCall = { n, v ->
                                // Come back to the Contacts tab when the call ends.
                                back = Screen.Contacts
                                startCall(scope, dialJob, { dialing = it }, { callError = it }, { screen = it }, n, v)
                            },
                            onScanQR = { screen = Screen.Scan(null) },
                        )
                        SeeTab.SETTINGS -> SettingsScreen()
                    }
                }
                // Only Chats and Calls carry a badge; the other tabs have no entry in the map.
                SeeNavBar(
                    active = activeTab,
                    onNav = { t ->
                        screen = when (t) {
                            SeeTab.CHATS -> Screen.Chats
                            SeeTab.CALLS -> Screen.Calls
                            SeeTab.CONTACTS -> Screen.Contacts
                            SeeTab.SETTINGS -> Screen.Settings
                        }
                    },
                    badges = mapOf(
                        SeeTab.CHATS to unread,
                        SeeTab.CALLS to missed,
                    ),
                )
            }
        } else {
            when (val s = screen) {
                // Chats/Calls/Contacts/Settings are handled above by activeTab.
                is Screen.Chats -> Unit
                is Screen.Calls -> Unit
                is Screen.Contacts -> Unit
                is Screen.Settings -> Unit
                is Screen.Chat -> NumberChatScreen(
                        number = s.number,
                        username = s.name,
                        onBack = { screen = Screen.Chats },
                        onStartCall = { v ->
                            // Return to this chat when the call ends, not the list.
                            back = s
                            startCall(scope, dialJob, { dialing = it }, { callError = it }, { screen = it }, s.number, v)
                        },
                        onVerifyIdentity = { screen = Screen.Safety(s.number, s.name) },
                    )
                is Screen.Safety -> SafetyNumberScreen(
                        number = s.number,
                        username = s.name,
                        onBack = { screen = Screen.Chat(s.number, s.name) },
                        onScan = { screen = Screen.Scan(s) },
                        scannedPayload = s.scanned,
                    )
                is Screen.Scan -> QrScannerScreen(
                        onScanned = { raw ->
                            screen = if (s.forSafety != null) {
                                // Back to the safety screen carrying the payload to verify.
                                s.forSafety.copy(scanned = raw)
                            } else {
                                // Contact code: open that chat (never one with ourselves);
                                // anything unrecognised lands on the chat list.
                                val n = ContactQr.parse(raw)
                                // A contact code carrying our own number falls through to the chat
                                // list.
                                if (n != null && n != session?.number) {
                                    Hellas.openConversation(n)
                                    Screen.Chat(n, Hellas.name(n))
                                } else {
                                    Screen.Chats
                                }
                            }
                        },
                        onBack = { screen = s.forSafety ?: Screen.Chats },
                    )
                is Screen.Ringing -> {
                    // Taken once so the handlers below keep this ringing call even if screen
                    // changes before they run.
                    val r = s
                    IncomingCallScreen(
                        username = Hellas.name(r.inc.number),
                        video = r.inc.video,
                        onAccept = {
                            CallBus.inCall.value = true
                            Hellas.callProgress(r.inc.cid, "answering")
                            CallLog.begin(r.inc.cid, r.inc.number, r.inc.video, false)
                            CallService.stopRing(context)
                            CallBus.incoming.value = null
                            screen = Screen.Call(r.inc.cid, r.inc.number, r.inc.device, r.inc.video, false)
                        },
                        onDecline = {
                            CallLog.declined(r.inc.cid, r.inc.number, r.inc.video)
                            CallService.stopRing(context)
                            CallBus.incoming.value = null
                            Hellas.declineCall(r.inc.cid, r.inc.device)
                            screen = back
                        },
                        onSendReply = { text ->
                            // Send the quick reply; a failure just leaves it unsent.
                            runCatching { Hellas.sendText(r.inc.number, text) }
                            CallLog.declined(r.inc.cid, r.inc.number, r.inc.video)
                            // Then reject exactly like the decline button.
                            CallService.stopRing(context)
                            CallBus.incoming.value = null
                            Hellas.declineCall(r.inc.cid, r.inc.device)
                            screen = back
                        },
                    )
                }
                is Screen.Call -> {
                    // One media link per call.
                    val callLink = remember(s.cid) {
                        // Remembered per cid. Recomposition reuses the link, and a different cid
                        // builds a new one.
                        Hellas.callLink(s.cid, s.device, s.number)
                    }
                    // Mark the app as being in a call while this screen is shown.
                    DisposableEffect(s.cid) {
                        // This covers every way into the call screen: accepted in the app,
                        // accepted from outside, or dialled out.
                        CallBus.inCall.value = true
                        CallService.inCall(context, s.number)
                        // Runs when the screen leaves the call state or the cid changes.
                        CallDisposer(context)
                    }
                    // Leave the call back to the chat, Calls or Contacts screen it
                    // was placed from, otherwise to the chat list.
                    val onEndCall = {
                        val previous = back
                        screen = if (previous is Screen.Chat || previous == Screen.Calls || previous == Screen.Contacts) previous else Screen.Chats
                        Unit
                    }
                    P2PCallScreen(
                        username = Hellas.name(s.number),
                        callLink = callLink,
                        video = s.video,
                        // Voicemail option only on the outgoing side.
                        onVoicemail = if (s.outgoing) {
                            { screen = Screen.Voicemail(s.number, VmReason.NO_ANSWER) }
                        } else {
                            // Incoming calls pass null, so the call screen offers no voicemail
                            // action.
                            null
                        },
                        outgoing = s.outgoing,
                        onEnd = onEndCall,
                    )
                }
                is Screen.Voicemail -> VoicemailScreen(
                        number = s.number,
                        username = Hellas.name(s.number),
                        reason = s.reason,
                        onBack = {
                            val previous = back
                            screen = if (previous is Screen.Chat || previous == Screen.Calls || previous == Screen.Contacts) previous else Screen.Chats
                        },
                    )
            }
        }

        // ── "Κλήση σε …" waiting dialog ──────────────
        // Shown while the dial resolves; only the cancel button closes it, which
        // cancels the dial.
        dialing?.let { number ->
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(onClick = {
                        dialJob.value?.cancel()
                        dialing = null
                    }, content = ComposableSingletonsAppNav.cancelLabel)
                },
                title = { Text("Κλήση σε ${Hellas.name(number)}…") },
                text = ComposableSingletonsAppNav.dialingContent,
            )
        }

        // ── Call error dialog ─────────────────────────
        // Shows why an outgoing dial didn't connect.
        callError?.let { msg ->
            AlertDialog(
                onDismissRequest = { callError = null },
                confirmButton = { TextButton(onClick = { callError = null }, content = ComposableSingletonsAppNav.okLabel) },
                text = { Text(msg) },
            )
        }
    }

    // Dismiss the ring UI if the incoming call disappears without being answered.
    LaunchedEffect(incoming) {
        // Pairs with the first effect keyed on incoming: that one handles a new call, this one the
        // null case. Accept and decline change the screen in their own handlers before this runs,
        // so it only acts when the ringing screen is still up.
        if (incoming == null && screen is Screen.Ringing) screen = back
    }}
/** Places an outgoing call: [number] is shown as dialing while the call is
 *  prepared; on success the call screen opens, otherwise a reason is shown
 *  (or the voicemail screen, when offered). */
private fun startCall(
    scope: CoroutineScope,
    dialJob: MutableState<Job?>,
    setDialing: (String?) -> Unit,
    setCallError: (String?) -> Unit,
    setScreen: (Screen) -> Unit,
    number: String,
    video: Boolean,
) {
    // Ignore a new dial while one is still in flight.
    if (dialJob.value?.isActive == true) return
    // Shown before the launch so the dialog appears at once. The job stored below is what the
    // dialog's cancel button cancels.
    setDialing(number)
    // The finally clears the waiting dialog even when prepareCall throws. A cancel from the dialog
    // clears it directly too, since the cancelled body may never reach this point.
    dialJob.value = scope.launch {
        val chosen = try {
            Hellas.prepareCall(number)
        } finally {
            setDialing(null)
        }
        // A block wins over voicemail, and voicemail, when the preference is on, replaces the
        // unavailable message.
        if (chosen == null) {
            // A local block is reported apart from an unreachable peer.
            if (Hellas.isBlocked(number)) {
                setCallError("Η κλήση μπλοκαρίστηκε: άλλαξε το κλειδί ασφαλείας")
            } else if (UiPrefs.offerVoicemail.value) {
                setScreen(Screen.Voicemail(number, VmReason.UNAVAILABLE))
            } else {
                setCallError("Ο παραλήπτης δεν είναι διαθέσιμος αυτή τη στιγμή")
            }
            return@launch
        }
        // Logged as outgoing before the call screen opens. chosen.first is the cid and
        // chosen.second the device handed to Screen.Call.
        CallLog.begin(chosen.first, number, video, true)
        setScreen(Screen.Call(chosen.first, number, chosen.second, video, true))
    }
}
