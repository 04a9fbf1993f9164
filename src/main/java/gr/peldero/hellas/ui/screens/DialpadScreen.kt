/*
 * Shows a full-screen dialpad that builds a number of at most three digits in local composable
 * state and passes it to the caller only through the call button. Digit keys append while fewer
 * than three digits are entered, and backspace removes the last one. The call button is enabled
 * only at exactly three digits. The star and hash keys are drawn dimmed and never change the
 * state, and the back arrow calls onBack without reading the number.
 */
package gr.peldero.hellas.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Backspace
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import gr.peldero.hellas.ui.theme.hellasColors

/**
 * Πληκτρολόγιο 3‑ψήφιου αριθμού επαφής.
 *
 * Ο αριθμός κρατιέται τοπικά με `remember` και περνάει στο `onCall` μόνο όταν πατηθεί «Κλήση».
 */
@Composable
fun DialpadScreen(
    onBack: () -> Unit,
    onCall: (String) -> Unit,
) {
    val colors = hellasColors
    // Holds the digits typed so far. Its length stays between 0 and 3 because only the digit
    // handler appends, and that handler checks the length first. The remembered value is lost once
    // the screen leaves composition.
    var state by remember { mutableStateOf("") }
    // Phone layout of four rows of three keys. The last row carries the two symbol keys, which are
    // rendered but disabled.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("*", "0", "#"))

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Rounded.ArrowBack, contentDescription = "Πίσω", tint = colors.textPrimary)
            }
            Spacer(Modifier.width(4.dp))
            Text("Πληκτρολόγιο", color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
        }

        // The weights 0.85, 0.55 and 0.4 share out the leftover height. Of the 1.8 total, about
        // 47% goes above the display, 31% between the hint and the keypad, and 22% below the call
        // row.
        Spacer(Modifier.weight(0.85f))

        // Blank state shows the dash placeholder, so "" renders "— — —" and "12" renders "12".
        Text(
            text = state.ifBlank { "— — —" },
            color = colors.textPrimary,
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 8.sp,
        )
        Spacer(Modifier.height(4.dp))
        // The hint uses the same length-3 test as canCall, so the prompt to call appears exactly
        // when the button becomes enabled.
        Text(
            text = if (state.length == 3) "Πάτα κλήση" else "3ψήφιος αριθμός επαφής",
            color = colors.textSecondary,
            fontSize = 12.sp,
        )

        Spacer(Modifier.weight(0.55f))

        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { key ->
                    val isDigit = key[0].isDigit()
                    Box(
                        modifier = Modifier
                            .size(70.dp)
                            .clip(CircleShape)
                            .background(colors.surfaceAlt)
                            .clickable(enabled = isDigit) {
                                // The length guard caps the number at three. After "123", tapping
                                // 5 leaves the state unchanged.
                                if (key[0].isDigit() && state.length < 3) state += key
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = key,
                            color = if (isDigit) colors.textPrimary else colors.textSecondary.copy(alpha = 0.4f),
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        // Holds the backspace, call and spacer controls. The 48dp spacer balances the backspace
        // button, so with SpaceEvenly the call button sits centered under the 0 key.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Backspace
            IconButton(onClick = { if (state.isNotEmpty()) state = state.dropLast(1) }) {
                // The backspace handler drops one character only when the state is non-empty, so
                // "12" becomes "1" and "" stays "".
                Icon(Icons.Rounded.Backspace, contentDescription = "Διαγραφή", tint = colors.textSecondary)
            }
            // Call
            val canCall = state.length == 3
            // This box is clickable only when canCall is true. It passes the current three digits
            // to onCall and leaves the state unchanged afterwards.
            Box(
                modifier = Modifier
                    .size(70.dp)
                    .clip(CircleShape)
                    .background(if (canCall) colors.accent else colors.surfaceAlt)
                    .clickable(enabled = canCall) { onCall(state) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.Call,
                    contentDescription = "Κλήση",
                    tint = if (canCall) colors.onAccent else colors.textSecondary,
                )
            }
            Spacer(Modifier.size(48.dp))
        }

        Spacer(Modifier.weight(0.4f))
    }
}
