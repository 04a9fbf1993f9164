/*
 * Declares the closed set of navigation destinations: four parameterless ones as data objects, and
 * the rest as data classes whose fields carry the arguments each destination needs, compared by
 * value.
 */
package gr.peldero.hellas.nav

import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.ui.screens.VmReason

sealed interface Screen {
    data object Chats : Screen
    data object Calls : Screen
    data object Contacts : Screen
    data object Settings : Screen
    data class Chat(val number: String, val name: String) : Screen
    data class Ringing(val inc: CallBus.Incoming) : Screen
    data class Call(val cid: String, val number: String, val device: String, val video: Boolean, val outgoing: Boolean) : Screen
    /**
     * Carries an optional Safety destination; null means the scan has none attached.
     */
    data class Scan(val forSafety: Safety?) : Screen
    data class Safety(val number: String, val name: String, val scanned: String? = null) : Screen
    data class Voicemail(val number: String, val reason: VmReason) : Screen
}
