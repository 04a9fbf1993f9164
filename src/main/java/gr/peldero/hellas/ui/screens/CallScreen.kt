/*
 * Renders a full-screen incoming-call view: caller name, an accent-tinted background, pulsing
 * rings around an avatar, a reply-by-message action and a two-way swipe control.
 * IncomingCallScreen keeps the reply dialog's state and passes its accept and decline callbacks
 * straight to SlideToAnswer. SlideToAnswer turns drag distance into a signed progress value that
 * drives colours, the handle icon and the commit decision. A remembered committed flag gates both
 * the end taps and the drag, so at most one of onAnswer or onReject fires per remembered instance.
 * Reply texts leave only through onSendReply, which defaults to a no-op.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Message
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gr.peldero.hellas.ui.components.Avatar
import gr.peldero.hellas.ui.theme.hellasColors

/**
 * Full-screen incoming-call UI with a slide-to-answer / slide-to-decline
 * control and quick rejection messages.
 */
@Composable
fun IncomingCallScreen(
    username: String,
    video: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onSendReply: (String) -> Unit = {},
) {
    // Controls whether the reply dialog is shown; it is opened by the message action and closed by
    // every dialog path.
    var showReject by remember { mutableStateOf(false) }
    var customMsg by remember { mutableStateOf("") }
    // Rebuilt on each recomposition; each entry is passed verbatim to onSendReply when tapped.
    val quickMessages = listOf("Σε παίρνω σε λίγο", "Δεν μπορώ τώρα", "Αργότερα")

    // Animated "ringing" rings behind the avatar.
    val pulse = rememberInfiniteTransition(label = "pulse")
    // Both animations share one transition and the same 1500 ms spec, so the ring grows while it
    // fades. In Restart mode each cycle jumps back to scale 1 and alpha 0.55.
    val ringScale by pulse.animateFloat(
        initialValue = 1f, targetValue = 1.16f,
        animationSpec = infiniteRepeatable(tween(1500, easing = FastOutSlowInEasing), RepeatMode.Restart),
        label = "ringScale",
    )
    // Fades from 0.55 to 0 each cycle; the filled ring uses half of this value and the outline
    // uses it as is.
    val ringAlpha by pulse.animateFloat(
        initialValue = 0.55f, targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(1500, easing = FastOutSlowInEasing), RepeatMode.Restart),
        label = "ringAlpha",
    )

    // Deterministic accent tint so the background reflects who is calling.
    val accent = remember(username) {
        val palette = listOf(
            0xFF3D7EFF, 0xFF19C6E6, 0xFF7C5CFF, 0xFF2EA043, 0xFFE05297, 0xFFF29D38
        )
        // Masking the sign bit keeps the hash non-negative, so the modulo is a valid index; for
        // example h = 13 gives 13 % 6 = 1, the second palette entry. Because of
        // remember(username), the pick is recomputed only when the name changes.
        val h = (username.hashCode() and 0x7fffffff)
        androidx.compose.ui.graphics.Color(palette[h % palette.size])
    }
    // Default center and a 1400 px radius spread the accent tint from the middle of the screen
    // outward.
    val gradient = Brush.radialGradient(
        colors = listOf(accent.copy(alpha = 0.55f), Color.Transparent),
        radius = 1400f,
    )
    // Darkens toward the bottom so the white controls and hint text stay readable over the tint.
    val scrim = Brush.verticalGradient(
        listOf(Color.Transparent, Color(0xE6060A10)),
    )

    // Backgrounds are drawn in modifier order: the solid base, then the accent gradient, then the
    // scrim on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0F16))
            .background(gradient)
            .background(scrim),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(28.dp))

            // ---- Top: app identity + call type ----
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color.White.copy(alpha = 0.10f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Icon(
                    if (video) Icons.Rounded.Videocam else Icons.Rounded.Call,
                    null, Modifier.size(14.dp), tint = Color.White,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    if (video) "See2P · Βιντεοκλήση" else "See2P · Φωνητική κλήση",
                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Rounded.Lock, null, Modifier.size(12.dp), tint = Color.White.copy(alpha = 0.7f))
            }

            Spacer(Modifier.height(36.dp))

            // Caller name, centered.
            Text(
                text = username,
                color = Color.White,
                fontSize = 38.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 44.sp,
                maxLines = 2,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (video) "Εισερχόμενη βιντεοκλήση…" else "Εισερχόμενη κλήση…",
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 16.sp,
            )

            Spacer(Modifier.height(44.dp))

            // Animated pulsing rings + avatar.
            Box(
                modifier = Modifier.size(200.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Filled ring scaled from 150 dp up to 174 dp at ringScale 1.16, inside a 200 dp
                // box so it never clips.
                Box(
                    modifier = Modifier
                        .size((150.dp) * ringScale)
                        .clip(CircleShape)
                        .background(accent.copy(alpha = ringAlpha * 0.5f)),
                )
                // Outline ring grows half as much: 1 + (1.16 - 1) / 2 = 1.08, so 150 dp to 162 dp.
                Box(
                    modifier = Modifier
                        .size((150.dp) * (1f + (ringScale - 1f) / 2f))
                        .clip(CircleShape)
                        .border(1.5.dp, Color.White.copy(alpha = ringAlpha), CircleShape),
                )
                // Up to two initials from the peer's name.
                val initials = username.trim().split(" ").filter { it.isNotBlank() }.take(2)
                    .joinToString("") { it.first().uppercase() }
                // Initials come from up to two space-separated words, with blanks from repeated
                // spaces dropped, so "anna maria k" gives "AM". A blank or empty name yields ""
                // and falls back to "?".
                Avatar(initials.ifBlank { "?" }, 0L, 0L, 136.dp, username)
            }

            // Takes all leftover height so the action row and swipe control sit at the bottom.
            Spacer(Modifier.weight(1f))

            // ---- Quick actions: reply by message ----
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // Only opens the dialog; nothing is sent until a message is chosen or confirmed.
                QuickAction(Icons.Rounded.Message, "Μήνυμα") { showReject = true }
            }

            Spacer(Modifier.height(26.dp))

            // ---- Slide to answer / decline ----
            SlideToAnswer(
                video = video,
                answer = hellasColors.answer,
                hangup = hellasColors.hangup,
                onAnswer = onAccept,
                onReject = onDecline,
            )

            Spacer(Modifier.height(14.dp))
            Text(
                text = "Σύρε δεξιά για απάντηση · αριστερά για απόρριψη",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = if (video) "Η κάμερα και το μικρόφωνο ανοίγουν μόνο μετά την αποδοχή"
                else "Το μικρόφωνο ανοίγει μόνο μετά την αποδοχή",
                color = Color.White.copy(alpha = 0.45f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(22.dp))
        }
    }

    // The dialog is drawn over the call screen, and the swipe control behind it stays live.
    // Confirm sends the trimmed custom text and is enabled only for non-blank input. customMsg is
    // not cleared after sending or cancelling.
    if (showReject) {
        AlertDialog(
            onDismissRequest = { showReject = false },
            shape = RoundedCornerShape(24.dp),
            title = { Text("Μήνυμα απόρριψης") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        "Ο $username θα λάβει το μήνυμα και η κλήση θα τερματιστεί.",
                        color = hellasColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(10.dp))
                    quickMessages.forEach { m ->
                        Text(
                            m,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .clickable {
                                    // The dialog is hidden before the callback runs, so
                                    // recomposition triggered by onSendReply does not show it
                                    // again.
                                    showReject = false
                                    onSendReply(m)
                                }
                                .padding(horizontal = 6.dp, vertical = 11.dp),
                            color = hellasColors.textPrimary,
                            fontSize = 16.sp,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // The text is held in customMsg, which outlives the dialog because it is
                    // remembered at screen level.
                    OutlinedTextField(
                        value = customMsg,
                        onValueChange = { customMsg = it },
                        label = { Text("Ή γράψε τικ") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = customMsg.isNotBlank(),
                    onClick = {
                        val msg = customMsg.trim()
                        showReject = false
                        if (msg.isNotEmpty()) onSendReply(msg)
                    },
                ) { Text("Αποστολή και τέλος") }
            },
            dismissButton = { TextButton(onClick = { showReject = false }) { Text("Ακύρωση") } },
        )
    }
}

/**
 * Swipe control: drag the handle right to answer, left to reject.
 * Dragging past 80% of the travel commits; otherwise the handle snaps
 * back on release.
 */
@Composable
private fun SlideToAnswer(
    video: Boolean,
    answer: androidx.compose.ui.graphics.Color,
    hangup: androidx.compose.ui.graphics.Color,
    onAnswer: () -> Unit,
    onReject: () -> Unit,
) {
    val density = LocalDensity.current
    // Zero until onSizeChanged reports the track's measured width on first layout.
    var trackWidthPx by remember { mutableFloatStateOf(0f) }
    // Signed handle offset from center in px: positive means toward answer, negative toward
    // reject. It is clamped to ±trackMaxPx while dragging.
    var dragPx by remember { mutableFloatStateOf(0f) }
    // Set once by the first tap or committed drag and never reset here. It blocks further taps,
    // drag moves and drag-end handling.
    var committed by remember { mutableStateOf(false) }

    val handleSizePx = with(density) { 72.dp.toPx() }
    // The handle starts centered, so it can travel half of the free width each way. For example, a
    // 1000 px track with a 216 px handle gives 392 px. Before measurement the value would be
    // negative, so it is floored at 1 to keep the division below finite.
    val trackMaxPx = ((trackWidthPx - handleSizePx) / 2f).coerceAtLeast(1f)
    // Normalised to -1..1; dragging 196 px on a 392 px half-track gives 0.5.
    val progress = (dragPx / trackMaxPx).coerceIn(-1f, 1f)

    // Hint nudge while idle.
    val pulse = rememberInfiniteTransition(label = "hint")
    // Reverse mode swings smoothly 0→1→0 over 1400 ms each way; the value is only used while the
    // handle is at rest.
    val hintNudge by pulse.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "nudge",
    )

    // Only the overlay matching the drag direction is blended; at progress 0.5 the handle is
    // halfway from white to the answer colour.
    val greenOverlay = if (progress > 0f) lerpColor(androidx.compose.ui.graphics.Color.White, answer, progress) else androidx.compose.ui.graphics.Color.White
    val redOverlay = if (progress < 0f) lerpColor(androidx.compose.ui.graphics.Color.White, hangup, -progress) else androidx.compose.ui.graphics.Color.White

    // The track records its own width so trackMaxPx follows layout changes such as rotation.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(84.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.12f))
            .onSizeChanged { trackWidthPx = it.width.toFloat() },
        contentAlignment = Alignment.Center,
    ) {
        // Tap targets on each end.
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Alpha runs from 0.22 at rest to 0.82 at full left drag. The answer target mirrors
            // this with positive progress.
            Box(
                modifier = Modifier.size(72.dp).clip(CircleShape)
                    .background(hangup.copy(alpha = (-progress).coerceAtLeast(0f) * 0.6f + 0.22f))
                    .clickable { if (!committed) { committed = true; onReject() } },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.CallEnd, "Απόρριψη", tint = androidx.compose.ui.graphics.Color.White, modifier = Modifier.size(28.dp))
            }
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier.size(72.dp).clip(CircleShape)
                    .background(answer.copy(alpha = progress.coerceAtLeast(0f) * 0.6f + 0.22f))
                    .clickable { if (!committed) { committed = true; onAnswer() } },
                contentAlignment = Alignment.Center,
            ) {
                Icon(if (video) Icons.Rounded.Videocam else Icons.Rounded.Call, "Απάντηση", tint = androidx.compose.ui.graphics.Color.White, modifier = Modifier.size(28.dp))
            }
        }

        // Idle nudge offset in dp, only while the handle is at rest.
        val nudge = if (dragPx == 0f) (hintNudge - 0.5f) * 10f else 0f

        // Draggable handle.
        Box(
            modifier = Modifier
                .offset {
                    // The offset lambda reads dragPx and the nudge during layout. The nudge maps
                    // hintNudge 0..1 to -5..+5 dp and is 0 once the handle leaves center.
                    IntOffset(
                        (dragPx + with(density) { nudge.dp.toPx() }).toInt(), 0
                    )
                }
                .size(72.dp)
                .clip(CircleShape)
                .background(
                    if (progress > 0f) greenOverlay
                    else if (progress < 0f) redOverlay
                    else androidx.compose.ui.graphics.Color.White
                )
                .pointerInput(trackMaxPx) {
                    // Keyed on trackMaxPx so the detector restarts with the current bound when the
                    // track is resized; otherwise the handlers would clamp with a stale width.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (committed) return@detectHorizontalDragGestures
                            val commitThreshold = trackMaxPx * 0.8f
                            when {
                                // Threshold is 80% of the half-track: with 392 px, a release at
                                // 320 px passes 313.6 and answers. The handle snaps to the end
                                // before the callback runs.
                                dragPx >= commitThreshold -> { committed = true; dragPx = trackMaxPx; onAnswer() }
                                // Mirror of the answer case for leftward drags; anything between
                                // the thresholds snaps back to 0.
                                dragPx <= -commitThreshold -> { committed = true; dragPx = -trackMaxPx; onReject() }
                                else -> dragPx = 0f
                            }
                        },
                        onDragCancel = { if (!committed) dragPx = 0f },
                        onHorizontalDrag = { change, dx ->
                            change.consume()
                            if (committed) return@detectHorizontalDragGestures
                            dragPx = (dragPx + dx).coerceIn(-trackMaxPx, trackMaxPx)
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Switches to the hang-up glyph only past -0.15 progress, so small left wiggles keep
            // the answer icon.
            val icon = when {
                progress < -0.15f -> Icons.Rounded.CallEnd
                video && progress >= -0.15f -> Icons.Rounded.Videocam
                else -> Icons.Rounded.Call
            }
            // At rest the handle is white, so the glyph uses the dark screen base colour; in any
            // drag state the handle is tinted and the glyph turns white.
            Icon(icon, contentDescription = null, modifier = Modifier.size(30.dp), tint = if (progress == 0f) Color(0xFF0A0F16) else Color.White)
        }
    }
}

/**
 * A round icon with a label under it; the whole column is one tap target.
 */
@Composable
private fun QuickAction(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    // Clipping before clickable confines the ripple to the rounded shape. Padding after clickable
    // makes the padded area part of the tap target.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(24.dp), tint = androidx.compose.ui.graphics.Color.White)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = androidx.compose.ui.graphics.Color.White, fontSize = 13.sp)
    }
}

@Composable
private fun SignalCallButton(
    label: String,
    color: Color,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(68.dp)
                .clip(CircleShape)
                .background(color)
                .clickable { onClick() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(30.dp), tint = Color.White)
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = hellasColors.callText, fontSize = 13.sp)
    }
}

/**
 * Clamps t to 0..1 before interpolating, so callers can pass raw progress values without
 * overshooting either colour.
 */
private fun lerpColor(a: androidx.compose.ui.graphics.Color, b: androidx.compose.ui.graphics.Color, t: Float): androidx.compose.ui.graphics.Color {
    return lerp(a, b, t.coerceIn(0f, 1f))
}
