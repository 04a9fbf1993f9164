/*
 * Holds app settings as observable flows backed by one private SharedPreferences file, and runs an
 * app-lock gate. init loads every stored key into its flow once, applies codec migrations and
 * seeds the locked state. Each setter then updates its flow and writes its key asynchronously.
 * Most setters touch sp without a guard, so init must run first; only markCallsSeen checks. For
 * the lock, onStop records a time, onStart relocks after more than 30 s away, and unlock or
 * onUnlockResult clears it.
 */
package gr.peldero.hellas.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.ui.graphics.Color
import gr.peldero.hellas.call.HevcCheck
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Τοπικές προτιμήσεις εφαρμογής (persist σε SharedPreferences). */
object UiPrefs {
    /**
     * Set only by init; any method here but markCallsSeen that writes before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences
    /**
     * Version captured in init and stored by autoDisableCodec so a later version can re-enable the
     * codec; 0 if the lookup failed.
     */
    private var appVersionCode = 0

    /**
     * Each flow's starting value equals the default init uses for its key, so readers see the same
     * value before init and on a fresh install.
     */
    val themeMode = MutableStateFlow(2)
    val fontScale = MutableStateFlow(1f)
    val dynamicColor = MutableStateFlow(false)

    // Χρονοσφραγίδα τελευταίας προβολής των κλήσεων.
    val callsSeenAt = MutableStateFlow(0L)
    // Επιτρεπτές τιμές χρόνου κουδουνίσματος (δευτερόλεπτα).
    val RING_TIMEOUTS = listOf(15, 20, 30, 45, 60)
    /**
     * Kept within RING_TIMEOUTS by init and setRingTimeout.
     */
    val ringTimeoutSec = MutableStateFlow(15)
    val ringbackOn = MutableStateFlow(true)

    // Ενεργοποίηση κωδικοποιητών βίντεο.
    val h264Video = MutableStateFlow(true)
    val h265Video = MutableStateFlow(true)
    // Μόνο H.265· επιτρέπεται μόνο με hardware encoder και decoder.
    val h265Only = MutableStateFlow(false)
    val autoPip = MutableStateFlow(false)
    val directMobile = MutableStateFlow(true)
    // Τιμές 0..2.
    val videoPriority = MutableStateFlow(0)
    val offerVoicemail = MutableStateFlow(true)

    fun init(ctx: Context) {
        // Repeat calls are no-ops, so flows keep their in-memory values.
        if (::sp.isInitialized) return
        sp = ctx.applicationContext.getSharedPreferences("hellas_settings", Context.MODE_PRIVATE)
        themeMode.value = sp.getInt("theme_mode", 2)
        fontScale.value = sp.getFloat("font_scale", 1f)
        dynamicColor.value = sp.getBoolean("dynamic_color_v2", false)
        callsSeenAt.value = sp.getLong("calls_seen_at", 0L)
        // A stored value outside the list, e.g. 25, gives null from takeIf and falls back to 15.
        ringTimeoutSec.value = sp.getInt("ring_timeout_s", 15).takeIf { it in RING_TIMEOUTS } ?: 15
        ringbackOn.value = sp.getBoolean("ringback", true)
        // longVersionCode is truncated to Int; any failure gives 0.
        val vc = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt() }
            .getOrDefault(0)
        // One editor batches the migrations, committed before the codec flags are read back.
        val ed = sp.edit()
        // Μία φορά: ενεργοποίηση του H.264.
        if (!sp.getBoolean("codec_reset_532", false)) {
            // Writing the marker key with it makes this forced re-enable happen once per
            // preferences file.
            ed.putBoolean("h264_video", true).putBoolean("codec_reset_532", true)
        }
        // Κωδικοποιητής που απενεργοποιήθηκε αυτόματα ενεργοποιείται ξανά σε νέα έκδοση.
        for (k in listOf("h264", "h265")) {
            // Nonzero only after autoDisableCodec; e.g. h265 disabled at 530 stores 530, and a
            // launch at 532 sets h265_video true and drops the marker, while a launch at 530
            // changes nothing. If vc is 0, any nonzero marker differs and also re-enables.
            val prevVc = sp.getInt("${k}_auto_off_vc", 0)
            if (prevVc != 0 && prevVc != vc) ed.putBoolean("${k}_video", true).remove("${k}_auto_off_vc")
        }
        // Synchronous write, so the batch is on disk before init continues.
        ed.commit()
        appVersionCode = vc
        h264Video.value = sp.getBoolean("h264_video", true)
        h265Video.value = sp.getBoolean("h265_video", true)
        // Χωρίς hardware encoder και decoder H.265 το H.265-only απενεργοποιείται.
        if (sp.getBoolean("h265_only", false) && !(HevcCheck.hwEncode && HevcCheck.hwDecode))
            // apply updates the in-memory preferences at once, so the next read already sees
            // false.
            sp.edit().putBoolean("h265_only", false).apply()
        h265Only.value = sp.getBoolean("h265_only", false)
        directMobile.value = sp.getBoolean("direct_mobile", true)
        autoPip.value = sp.getBoolean("auto_pip", false)
        // Clamps to the 0..2 range, e.g. 5 becomes 2 and -1 becomes 0.
        videoPriority.value = sp.getInt("video_priority", 0).coerceIn(0, 2)
        offerVoicemail.value = sp.getBoolean("offer_voicemail", true)
        appLock.value = sp.getBoolean("app_lock", false)
        hideName.value = sp.getBoolean("hide_notif_name", false)
        wakeOnMsg.value = sp.getBoolean("wake_on_msg", true)
        // Readers index WALLPAPERS with this value.
        wallpaper.value = sp.getInt("wallpaper", 0)
        // With app lock on, every process start begins locked until unlock succeeds.
        _locked.value = appLock.value   // ξεκινά κλειδωμένο αν ΟΝ
    }

    /**
     * The flow updates even before init; the timestamp is only written when sp exists.
     */
    fun markCallsSeen() {
        val now = System.currentTimeMillis()
        callsSeenAt.value = now
        if (::sp.isInitialized) sp.edit().putLong("calls_seen_at", now).apply()
    }

    fun setRingTimeout(sec: Int) {
        // Out-of-list values leave both the flow and the stored key unchanged.
        if (sec !in RING_TIMEOUTS) return
        ringTimeoutSec.value = sec
        sp.edit().putInt("ring_timeout_s", sec).apply()
    }

    fun setRingback(on: Boolean) { ringbackOn.value = on; sp.edit().putBoolean("ringback", on).apply() }

    fun setVideoPriority(v: Int) {
        // Same 0..2 range that init clamps to.
        if (v < 0 || v >= 3) return
        videoPriority.value = v
        sp.edit().putInt("video_priority", v).apply()
    }

    /** Απενεργοποιεί τον κωδικοποιητή και σημειώνει την τρέχουσα έκδοση της εφαρμογής. */
    fun autoDisableCodec(h265: Boolean) {
        // Storing appVersionCode lets init re-enable this codec once the app version changes.
        val key = if (h265) "h265" else "h264"
        (if (h265) h265Video else h264Video).value = false
        sp.edit().putBoolean("${key}_video", false).putInt("${key}_auto_off_vc", appVersionCode).apply()
    }

    // --- setters (persist κάθε αλλαγή) ---
    fun setH265Video(on: Boolean) { h265Video.value = on; sp.edit().putBoolean("h265_video", on).apply() }

    fun setH264Video(on: Boolean) { h264Video.value = on; sp.edit().putBoolean("h264_video", on).apply() }

    /**
     * No hardware check here; init clears the flag on the next start if HevcCheck reports no H.265
     * encoder and decoder.
     */
    fun setH265Only(on: Boolean) { h265Only.value = on; sp.edit().putBoolean("h265_only", on).apply() }

    fun setAutoPip(on: Boolean) { autoPip.value = on; sp.edit().putBoolean("auto_pip", on).apply() }

    fun setDirectMobile(on: Boolean) { directMobile.value = on; sp.edit().putBoolean("direct_mobile", on).apply() }

    fun setOfferVoicemail(on: Boolean) { offerVoicemail.value = on; sp.edit().putBoolean("offer_voicemail", on).apply() }

    val appLock = MutableStateFlow(false)            // κλείδωμα εφαρμογής σε αδρανικότητα
    val hideName = MutableStateFlow(false)           // απόκρυψη ονόματος στις ειδοποιήσεις
    val wakeOnMsg = MutableStateFlow(true)
    val wallpaper = MutableStateFlow(0)              // δείκτης στο WALLPAPERS
    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked         // true ενώ το UI κρύβεται μέχρι unlock

    fun setAppLock(on: Boolean) {
        appLock.value = on
        sp.edit().putBoolean("app_lock", on).apply()
        // Turning the lock off also releases a current lock; turning it on does not lock until the
        // next init or a relocking onStart.
        if (!on) _locked.value = false
    }

    fun setHideName(on: Boolean) {
        hideName.value = on
        sp.edit().putBoolean("hide_notif_name", on).apply()
    }

    fun setWakeOnMsg(on: Boolean) {
        wakeOnMsg.value = on
        sp.edit().putBoolean("wake_on_msg", on).apply()
    }

    /** Διαβάζει το wake_on_msg απευθείας από τα prefs. */
    fun wakeOnMsgIn(ctx: Context): Boolean =
        ctx.getSharedPreferences("hellas_settings", Context.MODE_PRIVATE).getBoolean("wake_on_msg", true)

    /**
     * Request code for the pre-API-30 credential screen; its result is passed to onUnlockResult.
     */
    const val REQ_UNLOCK = 4711
    /**
     * Stays 0 until the first onStop, so onStart before any stop never relocks.
     */
    private var stoppedAt = 0L
    private const val RELOCK_MS = 30_000L            // αν ήταν στο background >30s, κλείδωσε

    fun setThemeMode(m: Int) { themeMode.value = m; sp.edit().putInt("theme_mode", m).apply() }
    fun setFontScale(f: Float) { fontScale.value = f; sp.edit().putFloat("font_scale", f).apply() }
    fun setDynamicColor(on: Boolean) { dynamicColor.value = on; sp.edit().putBoolean("dynamic_color_v2", on).apply() }

    val FONT_SCALES = listOf(0.9f, 1.0f, 1.15f, 1.30f)
    // Ταπετσαρίες: όνομα και χρώμα (null = καμία).
    val WALLPAPERS = listOf("Χωρίς" to null, "Μπλε" to Color(0x1A3D7EFF),
        "Πράσινο" to Color(0x1A2EA043), "Ροζ" to Color(0x1AE05297),
        "Άμμος" to Color(0x1AC9A227))

    fun setWallpaper(i: Int) { wallpaper.value = i; sp.edit().putInt("wallpaper", i).apply() }

    /** Διαβάζει «απόκρυψη ονόματος» απευθείας από τα prefs. */
    fun hideNameIn(ctx: Context): Boolean =
        ctx.getSharedPreferences("hellas_settings", Context.MODE_PRIVATE).getBoolean("hide_notif_name", false)

    /** onStop: κράτα το χρόνο. onStart: αν είχε περάσει > RELOCK, κλείδωσε ξανά. */
    fun onStop() { stoppedAt = System.currentTimeMillis() }
    fun onStart() {
        // E.g. stopped at t and started at t+31000: 31000 > 30000 locks; a gap of exactly 30000
        // does not.
        if (appLock.value && stoppedAt > 0 && System.currentTimeMillis() - stoppedAt > RELOCK_MS) _locked.value = true
    }

    /** Έχει η συσκευή ασφαλές κλείδωμα οθόνης (PIN/σχήμα/κωδικός); */
    fun canLock(ctx: Context): Boolean =
        (ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    /**
     * Ξεκλείδωμα. Χωρίς κλείδωμα εφαρμογής ή ασφαλές κλείδωμα οθόνης ξεκλειδώνει αμέσως.
     * Αλλιώς δείχνει dialog συστήματος (API 30+) ή την επιβεβαίωση κωδικού του keyguard.
     * onFail = μήνυμα αποτυχίας.
     */
    fun unlock(activity: Activity, onFail: (String) -> Unit = {}) {
        // Without app lock or a secure device lock there is nothing to check against, so the lock
        // is cleared at once.
        if (!appLock.value || !canLock(activity)) { _locked.value = false; return }
        // BiometricPrompt with DEVICE_CREDENTIAL mixed in needs API 30 (R).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Βιομετρικά ή κωδικός της συσκευής, API 30+.
            val prompt = BiometricPrompt.Builder(activity)
                .setTitle("Ξεκλείδωμα See2P")
                .setSubtitle("Δακτυλικό αποτύπωμα, πρόσωπο ή κωδικός της συσκευής")
                .setAllowedAuthenticators(
                    android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
                ).build()
            // Callbacks run on the activity's main thread; the signal is never cancelled here.
            prompt.authenticate(CancellationSignal(), activity.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                        // Only a successful authentication clears the lock on this path.
                        _locked.value = false
                    }
                    // The lock stays set; onFail gets the system message or "Ακυρώθηκε" when it is
                    // null.
                    override fun onAuthenticationError(code: Int, msg: CharSequence?) { onFail(msg?.toString() ?: "Ακυρώθηκε") }
                })
        } else {
            @Suppress("DEPRECATION")
            val i = (activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
                .createConfirmDeviceCredentialIntent("Ξεκλείδωμα See2P", "Κωδικός της συσκευής")
            // A null intent means no secure credential is set, so the lock is cleared instead of
            // leaving the UI hidden.
            if (i != null) activity.startActivityForResult(i, REQ_UNLOCK) else _locked.value = false
        }
    }

    /** Αποτέλεσμα ξεκλειδώματος από την Activity. */
    fun onUnlockResult(ok: Boolean) { if (ok) _locked.value = false }
}
