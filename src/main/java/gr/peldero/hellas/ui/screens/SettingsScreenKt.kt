package gr.peldero.hellas.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.net.Session
import org.json.JSONObject

/**
 * Reading value through these helpers still registers a snapshot read, so a calling composable
 * recomposes when the state changes.
 */
private fun settingsHomeText(state: State<String>): String = state.value
private fun settingsHomeSession(state: State<Session>): Session = state.value
private fun setSettingsHomeString(state: MutableState<String>, s: String) { state.value = s }
private fun settingsHomeCallLog(state: State<List<CallLog.Entry>>): List<CallLog.Entry> = state.value

/**
 * Readers are notified only on assignment; changing a JSONObject already in the list does not
 * notify them.
 */
private fun setPrivacyJsonList(state: MutableState<List<JSONObject>>, list: List<JSONObject>) { state.value = list }
private fun setPrivacyText(state: MutableState<String>, s: String) { state.value = s }

private fun callWaitingLimit(state: State<Int>): Int = state.value
private fun callWaitingFlag(state: State<Boolean>): Boolean = state.value

private fun callWaitingCount(state: State<Int>): Int = state.value
