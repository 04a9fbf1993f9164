package gr.peldero.hellas

import android.app.KeyguardManager
import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.call.InviteBus
import gr.peldero.hellas.data.ApkInvite
import gr.peldero.hellas.data.ContactQr
import gr.peldero.hellas.data.InviteLink
import gr.peldero.hellas.nav.AppRoot
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.UiPrefs
import gr.peldero.hellas.ui.screens.LockScreen
import gr.peldero.hellas.ui.theme.HellasTheme

/** Η μοναδική οθόνη της εφαρμογής: θέμα, κλείδωμα, «Τι νέο» και το [AppRoot]. */
class MainActivity : ComponentActivity() {
    /** Πάνω από την κλειδωμένη οθόνη για κλήση: μόνο οι οθόνες κλήσης. */
    private var lockedCallOnly by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiPrefs.init(this)
        // Και AppUpdater.init και CallLog.init.
        Hellas.start(this)
        AppUpdater.showWhatsNewOnce(this)
        val invite = InviteLink.parse(intent.dataString).code ?: ApkInvite.read(this)
        fromIntent(intent, invite = false)
        setContent {
            val mode by UiPrefs.themeMode.collectAsState()
            val dynamic by UiPrefs.dynamicColor.collectAsState()
            val scale by UiPrefs.fontScale.collectAsState()
            val locked by UiPrefs.locked.collectAsState()
            val inCall by CallBus.inCall.collectAsState()
            val whatsNew by AppUpdater.whatsNew.collectAsState()
            // 0 σύστημα, 1 φωτεινό, 2 σκοτεινό
            val dark = if (mode == 0) isSystemInDarkTheme() else mode == 2
            val d = LocalDensity.current
            CompositionLocalProvider(LocalDensity provides Density(d.density, d.fontScale * scale)) {
                HellasTheme(dark, dynamic) {
                    // Μια κλήση δεν κρύβεται πίσω από το κλείδωμα.
                    if (locked && !lockedCallOnly && !inCall) {
                        DisposableEffect(Unit) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                            onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
                        }
                        LockScreen { UiPrefs.unlock(this) }
                    } else {
                        AppRoot(invite, lockedCallOnly)
                    }
                    whatsNew?.let { (version, notes) ->
                        AlertDialog(
                            onDismissRequest = { AppUpdater.whatsNew.value = null },
                            confirmButton = ComposableSingletonsMainActivity.whatsNewConfirm,
                            title = { Text("Τι νέο στην έκδοση $version") },
                            text = { Text(notes) },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        fromIntent(intent, invite = true)
    }

    /** Σύνδεσμος επαφής ή πρόσκλησης και ειδοποιήσεις (συνομιλία, απάντηση κλήσης). */
    private fun fromIntent(i: Intent, invite: Boolean) {
        val link = i.dataString
        val contact = ContactQr.parse(link)
        if (contact != null && contact != Hellas.session.value?.number) {
            Hellas.openConversation(contact)
            CallBus.openChat.value = contact
        } else if (contact == null && invite) {
            InviteLink.parse(link).code?.let { InviteBus.code.value = it }
        }
        i.getStringExtra(EXTRA_CHAT)?.let { CallBus.openChat.value = it }
        if (i.getBooleanExtra(EXTRA_ANSWER, false)) {
            CallBus.incoming.value?.let { CallBus.incoming.value = null; CallBus.openActive.value = it }
        }
    }

    override fun onStart() {
        super.onStart()
        CallBus.foreground = true
        UiPrefs.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Κλήση με κλειδωμένη τη συσκευή: η οθόνη ανάβει και φαίνεται πάνω από το κλείδωμα.
        val call = CallBus.incoming.value != null || CallBus.openActive.value != null || CallBus.inCall.value
        lockedCallOnly = call && getSystemService(KeyguardManager::class.java).isKeyguardLocked
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(lockedCallOnly)
            setTurnScreenOn(lockedCallOnly)
        }
    }

    override fun onStop() {
        CallBus.foreground = false
        UiPrefs.onStop()
        super.onStop()
    }

    /** Έξοδος από την εφαρμογή σε κλήση: εικόνα σε εικόνα, αν το θέλει ο χρήστης. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (UiPrefs.autoPip.value && CallBus.inCall.value) {
            runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().build()) }
        }
    }

    @Deprecated("Το ξεκλείδωμα πριν το API 30 επιστρέφει εδώ.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UiPrefs.REQ_UNLOCK) UiPrefs.onUnlockResult(resultCode == RESULT_OK)
    }

    companion object {
        /** Ειδοποίηση μηνύματος: ο αριθμός της συνομιλίας που ανοίγει. */
        const val EXTRA_CHAT = "gr.peldero.hellas.CHAT"
        /** Ειδοποίηση κλήσης: απάντηση στην κλήση που χτυπά. */
        const val EXTRA_ANSWER = "gr.peldero.hellas.ANSWER"
    }
}
