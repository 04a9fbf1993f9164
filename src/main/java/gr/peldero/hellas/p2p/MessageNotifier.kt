package gr.peldero.hellas.p2p

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import gr.peldero.hellas.MainActivity
import gr.peldero.hellas.R
import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.ui.UiPrefs
import gr.peldero.hellas.ui.screens.previewText

/**
 * Ειδοποίηση νέου μηνύματος, μία ανά αριθμό, στο κανάλι «Μηνύματα»· το πάτημα ανοίγει τη συνομιλία.
 * Με «Κρυφό όνομα» δείχνει μόνο «SEE2P — Νέο μήνυμα»· με «Άναμμα οθόνης» η οθόνη ανάβει για λίγα δευτερόλεπτα.
 */
internal object MessageNotifier {
    private const val CH_MESSAGES = "hellas_messages"
    private const val NOTIF_MSG = 3
    private const val WAKE_MS = 5_000L

    fun post(ctx: Context, m: ChatMsg) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH_MESSAGES, "Μηνύματα", NotificationManager.IMPORTANCE_HIGH))
        val hide = UiPrefs.hideNameIn(ctx)
        val open = Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_CHAT, m.peer)
        val n = NotificationCompat.Builder(ctx, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_see2p)
            .setContentTitle(if (hide) "SEE2P" else Hellas.name(m.peer))
            .setContentText(if (hide) "Νέο μήνυμα" else previewText(m))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, m.peer.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        // Χωρίς το δικαίωμα ειδοποιήσεων το notify() μπορεί να πετάξει· το μήνυμα έχει ήδη αποθηκευτεί.
        runCatching { nm.notify(m.peer, NOTIF_MSG, n) }
        if (UiPrefs.wakeOnMsgIn(ctx)) {
            @Suppress("DEPRECATION")
            ctx.getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "hellas:message")
                .acquire(WAKE_MS)
        }
    }
}
