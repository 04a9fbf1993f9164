package gr.peldero.hellas.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.call.P2PCallEngine
import gr.peldero.hellas.call.P2PState
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.p2p.Hellas
import gr.peldero.hellas.ui.UiPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer
import java.util.UUID

/** Πολλαπλές κλήσεις — επιπλέον legs δίπλα στην αρχική κλήση, με αναμονή
 *  και συγχώνευση σε mesh συνδιάσκεψη μέσω [Hellas.Event.Conf]. */
class CallLegs(
    private val ctx: Context,
    private val egl: EglBase,
    private val scope: CoroutineScope,
    private val video: Boolean,
    private val primaryCid: String,
    private val primaryNumber: String,
) {
    class Leg(
        val cid: String,
        val number: String,
        val outgoing: Boolean,
        val engine: P2PCallEngine,
        val renderer: SurfaceViewRenderer,
    ) {
        val state: MutableState<P2PState> = mutableStateOf(P2PState())
        var seconds = 0
        var ended = false
        var job: Job? = null
    }

    /** Τα πρόσθετα legs εκτός από το αρχικό. */
    val extra: SnapshotStateList<Leg> = mutableStateListOf<Leg>()
    /** Το cid του leg που είναι "μπροστά" (null = το αρχικό). */
    val activeCid = mutableStateOf<String?>(null)
    /** Σε mesh conference — όλα τα legs ενεργά, χωρίς αναμονή. */
    val merged = mutableStateOf(false)
    val primaryEnded = mutableStateOf(false)
    /** Μηνύματα κατάστασης πολλαπλής κλήσης. */
    val notice = mutableStateOf<String?>(null)

    private var conf = ""

    fun alive(): List<Leg> = extra.filter { !it.ended }
    /** Πόσα legs είναι τώρα ζωντανά (συμπ. του αρχικού). */
    fun legCount(): Int = (if (!primaryEnded.value) 1 else 0) + alive().size

    private fun newRenderer(): SurfaceViewRenderer =
        SurfaceViewRenderer(ctx).apply {
            setMirror(false)
            // A failure in any renderer setup step does not stop the leg from being created.
            runCatching { setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL) }
            runCatching { setEnableHardwareScaler(false) }
            runCatching { init(egl.eglBaseContext, null) }
        }

    /** Προσθέτει ένα leg και ξεκινά τον engine του.
     *  Επιστρέφει null αν δεν χωράει άλλο ή υπάρχει ήδη leg με το ίδιο cid. */
    fun add(host: P2PCallEngine, cid: String, number: String,
            device: String, outgoing: Boolean, legVideo: Boolean): Leg? {
        // Two live extra legs plus the primary make at most three parties.
        if (alive().size >= 2) return null // το πολύ 3 legs μαζί με το αρχικό
        if (extra.any { it.cid == cid }) return null
        val link = Hellas.callLink(cid, device, number)
        val e = P2PCallEngine(
            ctx.applicationContext, link, outgoing, video && legVideo, egl.eglBaseContext,
            UiPrefs.ringTimeoutSec.value.toLong() * 1000L,
            UiPrefs.h264Video.value, UiPrefs.h265Video.value,
            UiPrefs.h265Only.value, UiPrefs.videoPriority.value,
            host,
        )
        val r = newRenderer()
        val leg = Leg(cid, number, outgoing = outgoing, engine = e, renderer = r)
        e.attachRenderers(null, r)
        extra.add(leg)
        CallLog.begin(cid, number, legVideo, outgoing)
        e.start()
        leg.job = scope.launch {
            launch { // μετρητής δευτερολέπτων όσο το leg είναι συνδεδεμένο
                // Counts only the seconds in which the leg is connected. This child coroutine
                // stops when leg.job is cancelled in end().
                while (true) { delay(1000); if (leg.state.value.connected) leg.seconds++ }
            }
            e.state.collect { s ->
                leg.state.value = s
                if ((s.byeReceived || s.failed || s.noAnswer) && !leg.ended) {
                    end(leg, false, s.byeReason)
                }
            }
        }
        publish()
        return leg
    }

    /** Φέρνει μπροστά ένα leg (null = το αρχικό)· τα υπόλοιπα μπαίνουν σε αναμονή. */
    fun activate(primary: P2PCallEngine?, cid: String?) {
        merged.value = false
        activeCid.value = cid
        // The primary is held whenever an extra leg is brought to the front.
        primary?.setHeld(cid != null)
        extra.forEach { if (!it.ended) it.engine.setHeld(it.cid != cid) }
    }

    /** Βγάζει όλα τα legs από την αναμονή και στέλνει CONF για κάθε ζεύγος
     *  συμμετεχόντων, ώστε να συνδεθούν μεταξύ τους σε mesh. */
    fun merge(primary: P2PCallEngine?) {
        merged.value = true
        primary?.setHeld(false)
        extra.forEach { if (!it.ended) it.engine.setHeld(false) }
        // One id per conference, kept across repeated merges.
        if (conf.isEmpty()) conf = UUID.randomUUID().toString()
        // (cid, αριθμός) κάθε ζωντανού leg, μαζί με το αρχικό.
        val parties = buildList {
            if (!primaryEnded.value) add(primaryCid to primaryNumber)
            for (l in alive()) add(l.cid to l.number)
        }
        // For each ordered pair, the party on leg c is told about peer m. Only the side whose
        // number sorts lower gets dial=true, so each pair connects once: with A, B and C, six
        // messages go out and three calls are placed.
        for ((c, n) in parties) for ((_, m) in parties) {
            if (n == m) continue   // όχι στον εαυτό του
            Hellas.sendConf(c, m, conf, n < m, video)
        }
    }

    /** Χειρίζεται CONF από ομότιμο ζωντανού leg· αν ζητηθεί, καλεί τον νέο
     *  συμμετέχοντα. */
    fun onConf(host: P2PCallEngine?, ev: Hellas.Event.Conf) {
        // Ignores CONF that arrives on a cid with no live leg, so an ended call cannot pull in new
        // parties.
        if ((ev.cid != primaryCid || primaryEnded.value) && extra.none { it.cid == ev.cid && !it.ended }) return
        host ?: return
        merged.value = true
        // Takes the peer's conference id, so a later merge() sends the same id instead of making a
        // new one.
        conf = ev.conf
        if (ev.peer == primaryNumber && !primaryEnded.value) return   // το αρχικό είναι ήδη μέρος
        if (alive().any { it.number == ev.peer }) return // ήδη μέρος
        notice.value = "${Hellas.name(ev.from)} πρόσθεσε ${Hellas.name(ev.peer)} στην κλήση"
        // Only the side told to dial places the call; the other side waits for the incoming leg.
        if (!ev.dial) return // δεν καλούμε εμείς — περιμένουμε εισερχόμενη
        scope.launch {
            val pt = runCatching { Hellas.prepareCall(ev.peer) }.getOrNull()
            if (pt == null) {
                notice.value = "${Hellas.name(ev.peer)}: δεν ήταν δυνατή η σύνδεση στη συνδιάσκεψη"
                return@launch
            }
            // add() changes Compose state and the extra list, so it runs on Main.
            withContext(Dispatchers.Main) { add(host, pt.first, ev.peer, pt.second, true, ev.video) }
        }
    }

    fun end(leg: Leg, sendBye: Boolean, why: String = "") {
        // end() can be reached from the state collector, from endAll and from the UI. This flag
        // makes the teardown run only once.
        if (leg.ended) return
        leg.ended = true
        runCatching { if (sendBye) leg.engine.hangup() else leg.engine.dispose() }
        val engine = leg.engine; val st = leg.state.value
        // A leg that never connected is reported as "unknown" whatever pair type was seen.
        val path = when { engine.connectedAt == 0L -> "unknown"
            st.pairType == "relay" -> "relay"; st.pairType.isNotBlank() -> "direct"; else -> "unknown" }
        val setupMs = if (engine.connectedAt > 0)
            (engine.connectedAt - engine.startedAt).toInt() else null
        Hellas.diagCall(path, leg.seconds, setupMs, leg.cid,
            runCatching { engine.qualitySummary() }.getOrNull())
        // A leg that never connected is logged with 0 seconds.
        CallLog.finish(leg.cid, if (engine.connectedAt > 0) leg.seconds else 0)
        Hellas.endCall(leg.cid)
        leg.job?.cancel()
        when {
            why == "busy" -> notice.value = "${Hellas.name(leg.number)}: μιλάει σε άλλη κλήση"
            // A leg that hangs up after connecting shows that the person left; a local hangup
            // shows nothing.
            !sendBye && leg.engine.connectedAt > 0 -> notice.value = Hellas.name(leg.number) + " αποχώρησε"
        }
        extra.remove(leg)
        runCatching { leg.renderer.release() }
        // Falls back to the primary if the ended leg was in front.
        if (activeCid.value == leg.cid) activeCid.value = null
        publish()
    }

    /**
     * Iterates over a copy, since end() removes each leg from extra.
     */
    fun endAll() = extra.toList().forEach { end(it, sendBye = true) }

    /** Δημοσιεύει το πλήθος των ζωντανών legs στο CallBus. */
    fun publish() { CallBus.legs.value = legCount() }
}
