package gr.peldero.hellas.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import gr.peldero.hellas.R
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.p2p.Hellas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Υπηρεσία προσκηνίου που κρατά τη σύνδεση ζωντανή, από τη σύνδεση και από την εκκίνηση.
 * Δείχνει την εισερχόμενη κλήση (πλήρης οθόνη, απάντηση/απόρριψη) και χτυπά ως το [stopRing]·
 * όσο κρατά μια κλήση, η ειδοποίησή της λέει με ποιον.
 */
class CallService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var ringtone: Ringtone? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Hellas.start(this)
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH_SERVICE, "Σύνδεση", NotificationManager.IMPORTANCE_MIN))
        // Το κουδούνισμα το κάνει η υπηρεσία· το κανάλι μόνο δείχνει.
        nm.createNotificationChannel(NotificationChannel(PermissionSteps.CH_CALLS, "Κλήσεις", NotificationManager.IMPORTANCE_HIGH)
            .apply { setSound(null, null) })
        ServiceCompat.startForeground(this, NOTIF, ongoing("Σε σύνδεση"),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0)
        scope.launch { CallBus.incoming.collect { inc -> if (inc != null) ring(inc) else stopRinging() } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_ANSWER -> CallBus.incoming.value?.let { inc ->
                stopRinging()
                CallBus.incoming.value = null
                CallBus.openActive.value = inc
                runCatching { startActivity(mainIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            ACTION_DECLINE -> CallBus.incoming.value?.let { inc ->
                CallLog.declined(inc.cid, inc.number, inc.video)
                stopRinging()
                CallBus.incoming.value = null
                Hellas.declineCall(inc.cid, inc.device)
            }
            ACTION_STOP_RING -> stopRinging()
            ACTION_IN_CALL -> {
                stopRinging()
                notify(NOTIF, ongoing("Σε κλήση με ${Hellas.name(intent.getStringExtra(EXTRA_NUMBER).orEmpty())}"))
            }
            ACTION_CALL_DONE -> notify(NOTIF, ongoing("Σε σύνδεση"))
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopRinging()
        scope.cancel()
        super.onDestroy()
    }

    private fun notify(id: Int, n: Notification) = getSystemService(NotificationManager::class.java).notify(id, n)

    private fun mainIntent() = Intent().setClassName(this, "gr.peldero.hellas.MainActivity")

    private fun action(a: String, code: Int) = PendingIntent.getService(this, code,
        Intent(this, CallService::class.java).setAction(a), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun ongoing(text: String) = NotificationCompat.Builder(this, CH_SERVICE)
        .setSmallIcon(R.drawable.ic_stat_see2p)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(text)
        .setOngoing(true)
        .setContentIntent(PendingIntent.getActivity(this, 0, mainIntent(), PendingIntent.FLAG_IMMUTABLE))
        .build()

    /** Η ειδοποίηση της εισερχόμενης και το κουδούνισμα. */
    private fun ring(inc: CallBus.Incoming) {
        val name = Hellas.name(inc.number)
        val sub = if (inc.video) "Εισερχόμενη βιντεοκλήση" else "Εισερχόμενη φωνητική κλήση"
        val views = RemoteViews(packageName, R.layout.notif_incoming_call).apply {
            setTextViewText(R.id.call_title, name)
            setTextViewText(R.id.call_sub, sub)
            setOnClickPendingIntent(R.id.call_answer, action(ACTION_ANSWER, 1))
            setOnClickPendingIntent(R.id.call_decline, action(ACTION_DECLINE, 2))
        }
        val full = PendingIntent.getActivity(this, 3, mainIntent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        notify(NOTIF_CALL, NotificationCompat.Builder(this, PermissionSteps.CH_CALLS)
            .setSmallIcon(R.drawable.ic_stat_see2p)
            .setContentTitle(name)
            .setContentText(sub)
            .setCustomContentView(views)
            .setCustomBigContentView(views)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setFullScreenIntent(full, true)
            .build())
        if (ringtone?.isPlaying == true) return
        ringtone = runCatching {
            RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                play()
            }
        }.getOrNull()
    }

    private fun stopRinging() {
        runCatching { ringtone?.stop() }
        ringtone = null
        getSystemService(NotificationManager::class.java).cancel(NOTIF_CALL)
    }

    companion object {
        private const val CH_SERVICE = "hellas_service"
        private const val NOTIF = 1
        private const val NOTIF_CALL = 2
        private const val ACTION_ANSWER = "gr.peldero.hellas.call.ANSWER"
        private const val ACTION_DECLINE = "gr.peldero.hellas.call.DECLINE"
        private const val ACTION_STOP_RING = "gr.peldero.hellas.call.STOP_RING"
        private const val ACTION_IN_CALL = "gr.peldero.hellas.call.IN_CALL"
        private const val ACTION_CALL_DONE = "gr.peldero.hellas.call.CALL_DONE"
        private const val EXTRA_NUMBER = "number"

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, CallService::class.java))
        }

        private fun send(ctx: Context, action: String, number: String? = null) {
            runCatching {
                ContextCompat.startForegroundService(ctx, Intent(ctx, CallService::class.java).setAction(action)
                    .apply { number?.let { putExtra(EXTRA_NUMBER, it) } })
            }
        }

        /** Σταματά το κουδούνισμα και κρύβει την εισερχόμενη. */
        fun stopRing(ctx: Context) = send(ctx, ACTION_STOP_RING)

        /** Σε κλήση με τον [number]. */
        fun inCall(ctx: Context, number: String) = send(ctx, ACTION_IN_CALL, number)

        /** Η κλήση τελείωσε. */
        fun callDone(ctx: Context) = send(ctx, ACTION_CALL_DONE)
    }
}
