package gr.peldero.hellas

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.call.PermissionSteps
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Αποτέλεσμα ελέγχου από τις ρυθμίσεις. */
sealed class UpdateCheck {
    data class UpToDate(val currentVersion: String) : UpdateCheck()
    data class Failed(val message: String) : UpdateCheck()
    /** Νεότερη έκδοση: η λήψη/εγκατάσταση φαίνεται στο [AppUpdater.status]. */
    object Available : UpdateCheck()
}

/**
 * See2P — self-update.
 *
 * Η εφαρμογή ρωτάει το `hellas-messenger.json`, κατεβάζει το APK,
 * ελέγχει το sha256, και το εγκαθιστά μέσω PackageInstaller.
 *
 *  ΣΥΓΚΡΟΥΣΗ ΜΕ ΚΛΗΣΗ
 *  ────────────────────
 *  Ποτέ δεν αναβαθμίζουμε στη μέση κλήσης. Όσο υπάρχει ενεργή κλήση,
 *  ο έλεγχος σταματά και ξαναδοκιμάζει την επόμενη φορά.
 *
 *  Το αποτέλεσμα του PackageInstaller.commit() έρχεται στον
 *  UpdateStatusReceiver.
 */
object AppUpdater {

    private const val TAG = "AppUpdater"
    private val BASE = System.getProperty("hellas.updates", "https://updates.example/download/")
    private val META = BASE + "hellas-messenger.json"
    private val APK = BASE + "hellas-messenger.apk"
    private const val PREFS = "app_updater"
    private const val CH = "see2p_update_silent"
    private const val NOTIF = 900
    private const val UP_TO_DATE = "✓ Έχετε την τελευταία έκδοση"
    private const val MIN_GAP_MS = 30L * 60_000L  // τουλάχιστον 30' μεταξύ ελέγχων

    /** Action του PendingIntent που μιλάει το UpdateStatusReceiver. */
    const val ACTION_STATUS = "gr.peldero.hellas.UPDATE_STATUS"

    /** Κατάσταση ελέγχου/ενημέρωσης: μήνυμα ή null. */
    val status = MutableStateFlow<String?>(null)

    private val lock = Mutex()
    private val bg = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var appCtx: Context? = null

    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    /** Σύνοψη δικαιωμάτων από το PermissionSteps, ή κενό. */
    fun permSummary(): String =
        appCtx?.let { PermissionSteps.summary(it) } ?: ""

    /** Έκδοση που τρέχει αυτή τη στιγμή. */
    fun myVersion(): Pair<Long, String> {
        val c = appCtx ?: return 0L to ""
        // Maps the Long.MAX_VALUE failure value of myCode back to 0 for display.
        return (myCode(c).takeIf { it != Long.MAX_VALUE } ?: 0L) to myName(c)
    }
    @Volatile private var lastServerVc = 0L
    @Volatile private var lastServerAt = 0L

    /**
     * Ο server ανακοίνωσε μεγαλύτερο versionCode. Ξεκινά έλεγχο αν
     * άλλαξε το versionCode ή αν πέρασε MIN_GAP_MS από την προηγούμενη
     * ανακοίνωση. Το force=true το προσπερνάει.
     */
    fun onServerVersion(vc: Long, force: Boolean = false) {
        val c = appCtx ?: return
        // myCode yields Long.MAX_VALUE when the package info can't be read, so no announced code
        // passes this test and nothing starts.
        if (vc <= myCode(c)) return
        val now = System.currentTimeMillis()
        // Only a repeat of the same versionCode within MIN_GAP_MS is throttled. A different code
        // goes through at once.
        if (!force && vc == lastServerVc && now - lastServerAt < MIN_GAP_MS) return
        lastServerVc = vc
        lastServerAt = now
        Log.i(TAG, "ο server ανακοίνωσε νέα έκδοση $vc")
        bg.launch {
            delay(3_000)
            // force = true skips the stored "last" gap in check, because onServerVersion has
            // already throttled.
            check(c, force = true)
        }
    }

    private fun myCode(ctx: Context): Long = runCatching {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
        else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }.getOrDefault(Long.MAX_VALUE)

    /**
     * Τράβα το meta· αν το manifest ζητάει μεγαλύτερο versionCode,
     * κατέβασε το APK, έλεγξε το sha256, εγκατάστησε.
     */
    suspend fun check(ctx: Context, force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        // Concurrent checks are dropped, not queued. Returning here, before the try, keeps finally
        // from unlocking a mutex this call never took.
        if (!lock.tryLock()) {
            if (force) status.value = "Γίνεται ήδη έλεγχος…"
            return@withContext
        }
        try {
            if (force) status.value = "Έλεγχος…"
            val app = ctx.applicationContext
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // The "last" stamp is written before the call check, so a non-forced check that a call
            // blocks still counts against the 30-minute gap.
            if (!force && now - prefs.getLong("last", 0L) < MIN_GAP_MS) return@withContext
            prefs.edit().putLong("last", now).apply()

            if (CallBus.inCall.value) {
                if (force) status.value = "Όχι κατά τη διάρκεια κλήσης"
                return@withContext
            }
            val meta = JSONObject(get(META).decodeToString())
            val theirCode = meta.optLong("versionCode")
            val sha256 = meta.optString("sha256").lowercase()
            // A missing versionCode reads as 0 and never passes. The hash must be 64 hex
            // characters, lowercased to match the output of sha256().
            if (theirCode <= myCode(app) || sha256.length != 64) {
                if (force) status.value = UP_TO_DATE
                return@withContext
            }
            Log.i(TAG, "νέα έκδοση ${meta.optString("version")} ($theirCode > ${myCode(app)})")
            // Ανακοίνωση μία φορά ανά έκδοση.
            if (prefs.getLong("announced", 0L) != theirCode) {
                // Stored before notifying, so each versionCode is announced at most once, even if
                // the download later fails.
                prefs.edit().putLong("announced", theirCode).apply()
                val notes = meta.optString("notes").trim()
                notifyUser(
                    app,
                    "Νέα έκδοση See2P ${meta.optString("version")}",
                    buildString {
                        if (notes.isNotEmpty()) append("Τι νέο:\n").append(notes).append("\n\n")
                        append("Γίνεται λήψη και εγκατάσταση — η εφαρμογή θα ξανανοίξει μόνη της")
                    },
                    openApp(app)
                )
            }

            val apk = File(app.filesDir, "update").apply { mkdirs() }
            // Καθάρισε παλιά κατεβάσματα για να μη γεμίζει ο αποθηκευτικός χώρος
            apk.listFiles()?.forEach { if (it.name != "$theirCode.apk") it.delete() }
            val target = File(apk, "$theirCode.apk")
            // A complete earlier download whose hash still matches is reused without downloading
            // again.
            if (!target.exists() || sha256(target) != sha256) {
                status.value = "Λήψη έκδοσης ${meta.optString("version")}…"
                download(APK, target)
                if (sha256(target) != sha256) {
                    // A file that fails the hash is never kept, so the next check downloads it
                    // again.
                    target.delete()
                    status.value = "Σφάλμα: το αρχείο δεν επαληθεύτηκε"
                    Log.w(TAG, "sha256 δεν ταιριάζει — απορρίφθηκε"); return@withContext
                }
            }
            // Τελευταίος έλεγχος — μπορεί να ξεκίνησε κλήση όσο
            // κατέβαινε το APK.
            if (CallBus.inCall.value) return@withContext
            status.value = "Εγκατάσταση ${meta.optString("version")}… (η εφαρμογή θα ξανανοίξει)"
            install(app, target)
        } catch (e: Exception) {
            // A started download or install shows its failure too, not only a forced check.
            if (force || underWay(status.value.orEmpty()))
                status.value = "Δεν ήταν δυνατός ο έλεγχος — ελέγξτε τη σύνδεση"
            Log.w(TAG, "check: ${e.javaClass.simpleName}")
        } finally {
            lock.unlock()
        }
    }

    /** Έλεγχος τώρα (χωρίς το κενό των 30'), με το αποτέλεσμα που άφησε το [check] στο status. */
    suspend fun checkNow(ctx: Context): UpdateCheck {
        check(ctx, force = true)
        val s = status.value.orEmpty()
        return when {
            s == UP_TO_DATE -> UpdateCheck.UpToDate(myName(ctx.applicationContext))
            underWay(s) -> UpdateCheck.Available
            else -> UpdateCheck.Failed(s.ifEmpty { "Δεν ήταν δυνατός ο έλεγχος" })
        }
    }

    /** Whether [status] shows a download or an install under way. */
    private fun underWay(s: String) = s.startsWith("Λήψη") || s.startsWith("Εγκατάσταση")

    private fun get(url: String): ByteArray {
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = 15_000; con.readTimeout = 30_000; con.useCaches = false
        try {
            // Any status other than 200 throws, and check's catch turns that into the connection
            // message.
            if (con.responseCode != 200) error("http ${con.responseCode}")
            return con.inputStream.use { it.readBytes() }
        }
        finally { con.disconnect() }
    }

    private fun download(url: String, to: File) {
        // The stream goes to ".part" first and is renamed only when complete, so target never
        // holds a partial file. After a successful rename the delete in finally finds nothing to
        // remove.
        val tmp = File(to.path + ".part")
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = 15_000; con.readTimeout = 60_000
        try {
            if (con.responseCode != 200) error("http ${con.responseCode}")
            con.inputStream.use { ins -> tmp.outputStream().use { ins.copyTo(it, 64 * 1024) } }
            if (!tmp.renameTo(to)) error("rename")
        } finally { con.disconnect(); tmp.delete() }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { fi ->
            val buf = ByteArray(64 * 1024); var n: Int
            while (fi.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        // "%02x" gives two lowercase hex digits per byte, so 32 bytes become 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun install(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        params.setSize(apk.length())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // This only requests a silent install. If the system still needs confirmation, the
            // result arrives through needUserAction.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        // Android 14+: ζητάει η εφαρμογή να γίνει κάτοχος των ενημερώσεών της.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) params.setRequestUpdateOwnership(true)
        // sessionId is also the PendingIntent request code below, so each session gets its own
        // broadcast intent.
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out, 64 * 1024) }
                // The bytes are flushed to disk before commit reads the session.
                session.fsync(out)
            }
            // API 31+ θέλει FLAG_MUTABLE για να γράψει το PackageInstaller
            // το αποτέλεσμα στο Intent. Αλλιώς έρχεται άδειο Intent και
            // κανείς δεν μαθαίνει πώς τελείωσε.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pi = PendingIntent.getBroadcast(
                ctx, sessionId,
                Intent(ctx, UpdateStatusReceiver::class.java).setAction(ACTION_STATUS),
                flags
            )
            session.commit(pi.intentSender)
        }
        Log.i(TAG, "εγκατάσταση ξεκίνησε (session $sessionId)")
        // Το commit() γυρνάει αμέσως· το αποτέλεσμα έρχεται από το
        // UpdateStatusReceiver.
    }

    // ── Ανακοίνωση στον χρήστη ──────────────────────────

    /** Intent που ανοίγει την εφαρμογή από το launcher, ή null. */
    private fun openApp(ctx: Context): Intent? =
        ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Σιωπηλή ειδοποίηση στο πάνελ, χωρίς ήχο/δόνηση. */
    internal fun notifyUser(ctx: Context, title: String, text: String, tap: Intent?) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists is a no-op, so running this on every notification
        // is cheap.
        runCatching { nm.deleteNotificationChannel("see2p_update") }   // σβήνει το παλιό κανάλι
        val ch = NotificationChannel(CH, "Ενημερώσεις εφαρμογής", NotificationManager.IMPORTANCE_LOW)
        ch.setSound(null, null); ch.enableVibration(false); ch.setShowBadge(false)
        nm.createNotificationChannel(ch)
        // Every notification uses the same id, NOTIF, so a new one replaces the last. The tap
        // PendingIntent shares that request code, and FLAG_UPDATE_CURRENT swaps in the newest
        // intent.
        val n = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.drawable.ic_stat_see2p)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .apply {
                if (tap != null) setContentIntent(PendingIntent.getActivity(
                    ctx, NOTIF, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                ))
            }.build()
        // notify() πετάει αν λείπει το δικαίωμα — δεν πάει να σκάσει η
        // ανανέωση για μια ειδοποίηση που δεν βγήκε
        runCatching { nm.notify(NOTIF, n) }
    }

    /**
     * Αν τρέχει διαφορετικό versionName από το τελευταίο που
     * ανακοινώθηκε (done_vn), ειδοποιεί τον χρήστη για την ενημέρωση
     * μαζί με τις σημειώσεις της έκδοσης.
     */
    fun onUpdated(ctx: Context) {
        val name = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
            .getOrNull() ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Compared by versionName, not versionCode. Stored before the notes are fetched, so a
        // failed fetch still counts as announced.
        if (prefs.getString("done_vn", null) == name) return
        prefs.edit().putString("done_vn", name).apply()
        // Clears a stale "Installing…" message left over from the previous process.
        status.value = null
        bg.launch {
            val notes = notesFor(ctx)
            notifyUser(
                ctx,
                "✓ Το See2P ενημερώθηκε στην έκδοση $name",
                if (notes.isNotEmpty()) "Τι νέο:\n$notes" else "Πατήστε για άνοιγμα",
                openApp(ctx)
            )
        }
    }

    // ── «Τι νέο» ────────────────────────────────────────

    private fun myName(ctx: Context): String =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "?"

    /** Οι σημειώσεις του manifest — μόνο αν αφορούν ΑΥΤΟ που τρέχει. */
    private fun notesFor(ctx: Context): String = runCatching {
        // This is a network request on every call. Any failure, including a parse error, yields
        // "".
        with(JSONObject(get(META).decodeToString())) {
            // Notes for some other version are not shown as this version's changes.
            if (optLong("versionCode") == myCode(ctx)) optString("notes").trim() else ""
        }
    }.getOrDefault("")

    /** (έκδοση, σημειώσεις) για το παράθυρο «Τι νέο». */
    val whatsNew = MutableStateFlow<Pair<String, String>?>(null)

    /** Δείχνει το «Τι νέο» μία φορά ανά έκδοση, μόνο αν υπάρχουν σημειώσεις. */
    fun showWhatsNewOnce(ctx: Context) {
        val app = ctx.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val name = myName(app)
        if (prefs.getString("seen_vn", null) == name) return
        bg.launch {
            val notes = notesFor(app)
            // seen_vn is written only once notes have arrived, so an empty or failed fetch tries
            // again on the next call.
            if (notes.isEmpty()) return@launch // δεν σημειώθηκαν αλλαγές
            prefs.edit().putString("seen_vn", name).apply()
            whatsNew.value = name to notes
        }
    }

    /** Δείχνει πάντα το «Τι νέο», ό,τι κι αν ήδη φάνηκε. */
    fun showWhatsNewNow(ctx: Context) {
        val app = ctx.applicationContext
        bg.launch {
            val notes = notesFor(app)
            val name = myName(app)
            whatsNew.value = name to (notes.ifEmpty { "Δεν υπάρχουν σημειώσεις για αυτή την έκδοση." })
        }
    }

    /** Ο εγκαταστάτης ζήτησε επιβεβαίωση. Αν η εφαρμογή είναι σε
     *  πρώτο πλάνο, ανοίγει την οθόνη επιβεβαίωσης· σε κάθε περίπτωση
     *  βγαίνει και ειδοποίηση. */
    internal fun needUserAction(ctx: Context, confirm: Intent) {
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (CallBus.foreground)
            // Failures to start the activity are ignored, because the notification below always
            // offers the same intent.
            runCatching { ctx.startActivity(confirm) }
        notifyUser(
            ctx,
            "Νέα έκδοση See2P",
            "Πατήστε για ενημέρωση",
            confirm
        )
    }
}
