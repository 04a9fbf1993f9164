/*
 * Drives the call screens through a two-phone run: this phone places, toggles, ends, declines and
 * holds calls, while the other phone answers and reports its side through chat commands. A small
 * navigator in setContent switches between the calls list, the ringing screen and the call screen,
 * and place() starts outgoing calls. seen and waitFor check text on this screen, and otherCalls
 * polls the other phone with !calls until its report passes a predicate. A last test pins
 * callDurationLabel at the minute and hour edges.
 */
package gr.peldero.hellas.ui.screens

import android.Manifest
import android.app.Application
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.nav.Screen
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.p2p.cameraPhone
import gr.peldero.hellas.p2p.lastMessage
import gr.peldero.hellas.p2p.twoPhones
import gr.peldero.hellas.ui.theme.HellasTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The call screens on this phone (maria, 101) with nikos (102) on the other, joined as AppNav joins them. */
@RunWith(RobolectricTestRunner::class)
class CallScreensTest {
    // The call engine sets its state on WebRTC's threads: with the rule's default (unconfined) dispatcher the screen would
    // recompose there, and touching its views off the main thread fails; a standard one runs it on the test thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())

    /**
     * Matches substrings across all nodes, so a name inside a longer line still counts.
     */
    private fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(30_000) { seen(text) }

    /** The call timer's text, once it shows. */
    private fun timer(): String? = rule.onAllNodes(hasText(":", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }.firstOrNull { it.matches(Regex("\\d\\d:\\d\\d")) }

    /** The other phone's calls, each "connected frames rxKbps stage byeReason noAnswer rxFps", once [ok] accepts them. */
    private fun otherCalls(what: String, ok: (List<List<String>>) -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // Each round remembers the last report's mid and waits for a calls: message with a new
            // one, so a stale report is never reused. Rounds repeat every half second until ok
            // holds; after 30 s the assert fails and shows the last report.
            val before = lastMessage("102") { it.body.startsWith("calls:") }?.mid
            Hellas.sendText("102", "!calls")
            rule.waitUntil(30_000) { lastMessage("102") { it.body.startsWith("calls:") }?.mid.let { it != null && it != before } }
            // The prefix is stripped, calls are split on ; and fields on spaces, so "true true 48
            // s null false 15" becomes one list where index 0 is connected, 2 rxKbps, 4 byeReason
            // and 6 rxFps.
            val calls = lastMessage("102") { it.body.startsWith("calls:") }!!.body.removePrefix("calls: ").split(";").map { it.split(" ") }
            if (ok(calls)) return
            assertTrue("timed out waiting for $what: $calls", System.currentTimeMillis() < end)
            Thread.sleep(500)
        }
    }

    @Test
    fun placeToggleEndDeclineWithMessageAndHoldForAWaitingCall() = twoPhones {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        cameraPhone(ctx)
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val name = "Νίκος"   // the directory name, from the first message on
        var screen by mutableStateOf<Screen>(Screen.Calls)
        lateinit var scope: CoroutineScope
        // AppNav's startCall.
        fun place(n: String, v: Boolean) = scope.launch {
            // prepareCall yields the call id and the device to ring. The call is logged before the
            // screen switches, so the log already has an entry when the call ends.
            val (cid, device) = Hellas.prepareCall(n)!!
            CallLog.begin(cid, n, v, true)
            screen = Screen.Call(cid, n, device, v, true)
        }
        rule.setContent {
            HellasTheme(dark = false) {
                scope = rememberCoroutineScope()
                val incoming by CallBus.incoming.collectAsState()
                // An incoming call replaces the screen only when no call screen is showing.
                LaunchedEffect(incoming) { incoming?.let { if (screen !is Screen.Call) screen = Screen.Ringing(it) } }
                when (val s = screen) {
                    is Screen.Ringing -> IncomingCallScreen(
                        username = Hellas.name(s.inc.number), video = s.inc.video,
                        onAccept = {},
                        onDecline = {},
                        onSendReply = { text ->
                            Hellas.sendText(s.inc.number, text)
                            CallLog.declined(s.inc.cid, s.inc.number, s.inc.video)
                            CallBus.incoming.value = null
                            Hellas.declineCall(s.inc.cid, s.inc.device)
                            screen = Screen.Calls
                        },
                    )
                    is Screen.Call -> {
                        // Keyed on cid, so each call keeps one link across recompositions and a
                        // new call gets a new one.
                        val link = remember(s.cid) { Hellas.callLink(s.cid, s.device, s.number) }
                        // inCall is true only while a call screen is in the composition and is
                        // cleared when it leaves.
                        DisposableEffect(s.cid) {
                            CallBus.inCall.value = true
                            onDispose { CallBus.inCall.value = false }
                        }
                        P2PCallScreen(username = Hellas.name(s.number), callLink = link, video = s.video, outgoing = s.outgoing,
                            onEnd = { screen = Screen.Calls })
                    }
                    else -> CallsScreen(onRedial = { n, v -> place(n, v) }, onOpenChat = { _, _ -> })
                }
            }
        }

        // Placed: dialing, then answered there, connected with a running timer.
        rule.runOnIdle { place("102", true) }
        waitFor("Κουδουνίζει")
        Hellas.sendText("102", "!answer")
        // The timer must appear and then pass its first reading; comparing as strings works
        // because both are zero-padded mm:ss, so "00:01" > "00:00".
        rule.waitUntil(30_000) { timer() != null }
        val t0 = timer()
        rule.waitUntil(30_000) { timer().let { it != null && it > t0!! } }
        // Their first call must be connected, with video frames arriving.
        otherCalls("the call connected there") { it[0][0] == "true" && it[0][6].toInt() > 0 }

        // The camera toggle stops the video there, the mute toggle the sound too.
        rule.onNodeWithContentDescription("Κάμερα").performClick()
        waitFor("Χωρίς κάμερα")
        // After the camera toggle their frame rate falls to 0 while audio still flows.
        otherCalls("no video there") { it[0][6] == "0" && it[0][2].toInt() > 0 }
        rule.onNodeWithContentDescription("Μικρόφωνο").performClick()
        waitFor("Σε σίγαση")
        // After the mute their received bitrate falls to 0 as well.
        otherCalls("no sound there") { it[0][2] == "0" }

        // Ended: the calls tab shows it with its duration.
        rule.onNodeWithContentDescription("Τερματισμός").performClick()
        waitFor("Κλήσεις")
        // The first log entry is taken as the call just ended: outgoing, with a nonzero duration.
        val first = CallLog.entries.value.first()
        assertEquals(CallLog.Kind.OUTGOING, first.kind)
        assertTrue("${first.seconds} s", first.seconds > 0)
        // The calls tab pairs the kind with callDurationLabel; for example 75 s would read "Βίντεο
        // · 1′ 15″".
        waitFor("Βίντεο · " + callDurationLabel(first.seconds))

        // An incoming call rings; declined with a message, the caller gets the text and a declined bye.
        Hellas.sendText("102", "!call a 30")
        waitFor("Εισερχόμενη κλήση…")
        waitFor(name)
        rule.onNodeWithText("Μήνυμα").performClick()
        rule.onNodeWithText("Δεν μπορώ τώρα").performClick()
        // Their "got:" echo shows that the decline text arrived as a message.
        rule.waitUntil(30_000) { lastMessage("102") { it.body == "got: Δεν μπορώ τώρα" } != null }
        // They now list two calls, and the second ended with byeReason "declined".
        otherCalls("declined there") { it.size == 2 && it[1][4] == "declined" }

        // Redialled from the calls tab; a second call waits, and answering it holds the first.
        rule.onNodeWithContentDescription("Βιντεοκλήση σε $name").performClick()
        waitFor("Κουδουνίζει")
        Hellas.sendText("102", "!answer")
        rule.waitUntil(30_000) { timer() != null }
        // While the redialled call is talking, a second incoming call arrives and rings inside the
        // call screen.
        Hellas.sendText("102", "!call a 30")
        waitFor("$name σε καλεί")
        rule.onNodeWithText("Απάντηση · αναμονή τρέχουσας").performClick()
        waitFor("Σε αναμονή")
        // Four calls there in all: the third, now held, receives no audio, and the fourth is
        // connected and receiving.
        otherCalls("the first call held, the second one talking") {
            it.size == 4 && it[3][0] == "true" && it[2][2] == "0" && it[3][2].toInt() > 0
        }
        // This phone ends with two call legs, the held one and the answered one.
        assertEquals(2, CallBus.legs.value)
    }

    @Test
    fun durationLabelsAtTheMinuteAndHourEdges() {
        // 0 s gives an empty label. Seconds alone run up to 59, then minutes and seconds, and from
        // 3600 hours and minutes.
        assertEquals(listOf("", "59″", "1′ 0″", "59′ 59″", "1 ώ 0′"), listOf(0, 59, 60, 3599, 3600).map(::callDurationLabel))
    }
}
