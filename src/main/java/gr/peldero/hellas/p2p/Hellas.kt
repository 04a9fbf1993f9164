package gr.peldero.hellas.p2p

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import gr.peldero.hellas.AppUpdater
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.call.CallLink
import gr.peldero.hellas.crypto.Mls
import gr.peldero.hellas.crypto.MlsException
import gr.peldero.hellas.crypto.StateVault
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.data.ChatMsg
import gr.peldero.hellas.data.Conversation
import gr.peldero.hellas.data.FileInfo
import gr.peldero.hellas.data.MessageStore
import gr.peldero.hellas.data.MsgState
import gr.peldero.hellas.data.Outbox
import gr.peldero.hellas.data.PeerProfile
import gr.peldero.hellas.net.ApiException
import gr.peldero.hellas.net.ControlApi
import gr.peldero.hellas.net.P2PSignaling
import gr.peldero.hellas.net.Session
import gr.peldero.hellas.net.SignalSocket
import gr.peldero.hellas.net.Turn
import gr.peldero.hellas.net.WsEvent
import gr.peldero.hellas.net.objs
import gr.peldero.hellas.transport.Chunking
import gr.peldero.hellas.transport.SigAck
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Ο πυρήνας της εφαρμογής: λογαριασμός, κλειδιά, WebSocket, παρουσία και συνομιλίες.
 * Ξεκινά μία φορά ανά διεργασία με [start]· το δίκτυο ανοίγει όσο υπάρχει συνεδρία.
 */
object Hellas {
    const val FOLDER_INBOX = "inbox"
    private const val STORE = "store_v1"
    private const val KP_LOW = 10
    private const val KP_BATCH = 30
    private const val RETRY_MS = 10_000L
    /** Ένα πλαίσιο χωρίς ack μετά από τόσο ξαναστέλνεται. */
    private const val INFLIGHT_MS = 20_000L
    /** Για τόσο δείχνει «πληκτρολογεί» ένα typing. */
    private const val TYPING_MS = 6_000L
    /** Αντίγραφο ασφαλείας: "HBK1" + salt + iv + AES-GCM, κλειδί PBKDF2 από τον κωδικό. */
    private val BACKUP_MAGIC = "HBK1".toByteArray()
    private const val BACKUP_ITER = 120_000
    /** Τόσο περιμένει μια κλήση να βρεθεί συσκευή του παραλήπτη. */
    private const val DIAL_MS = 20_000L
    /** Κλήση που χτυπά τόσο χωρίς απάντηση (ούτε bye) είναι αναπάντητη. */
    private const val RING_MS = 65_000L

    lateinit var app: Context
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var vault: StateVault
    lateinit var api: ControlApi
    lateinit var socket: SignalSocket
    lateinit var sessions: Sessions
    val store = MessageStore()
    val outbox = Outbox()
    val outboxDirty = AtomicBoolean(false)

    /** Ένα κανάλι δεδομένων ανά συσκευή του απέναντι. */
    val channels = ConcurrentHashMap<String, HppChannel>()
    data class InFlight(val device: String, val mid: String, val at: Long)
    /** Πλαίσια L3 που περιμένουν ack, ανά id πλαισίου. */
    val inflight = ConcurrentHashMap<String, InFlight>()
    val flushing = ConcurrentHashMap<String, Long>()
    val opening: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val ackCheck = ConcurrentHashMap<String, Job>()
    val rxLock = Mutex()
    private val rtcLock = Mutex()
    private val openFails = ConcurrentHashMap<String, Int>()
    private val openAfter = ConcurrentHashMap<String, Long>()

    /** Σήμα «γύρισε το δίκτυο»· ένας καταναλωτής τη φορά (πρώτα το setup, μετά το socket). */
    val netWake = Channel<Unit>(Channel.CONFLATED)
    /** Ξυπνά τον βρόχο επανάληψης· το τροφοδοτεί ο προωθητής του [netWake]. */
    val retryWake = Channel<Unit>(Channel.CONFLATED)
    /** Αποστολές σημάτων που περιμένουν να είναι έτοιμο το socket. */
    val sigQueue = ConcurrentLinkedQueue<suspend () -> Unit>()

    /** "" = τα κλειδιά είναι εντάξει· αλλιώς το σφάλμα για τον χρήστη. */
    val _setup = MutableStateFlow("")
    val _ws = MutableStateFlow("offline")
    val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session
    /** Ζωντανές συσκευές ανά αριθμό. */
    val _presence = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val presence: StateFlow<Map<String, List<String>>> = _presence
    private val _online = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val online: StateFlow<Map<String, Boolean>> = _online
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations
    private val _profiles = MutableStateFlow<Map<String, PeerProfile>>(emptyMap())
    /** Κατάσταση και avatar ανά αριθμό· "me" = το δικό μας. */
    val profiles: StateFlow<Map<String, PeerProfile>> = _profiles
    private val _typing = MutableStateFlow<Map<String, Long>>(emptyMap())
    /** Ως πότε (ms) πληκτρολογεί ο κάθε αριθμός. */
    val typing: StateFlow<Map<String, Long>> = _typing
    private val msgFlows = ConcurrentHashMap<String, MutableStateFlow<List<ChatMsg>>>()
    /** Πότε τρέχει το επόμενο σκούπισμα ληγμένων· 0 = κανένα σε αναμονή. */
    @Volatile var sweepAt = 0L
    /** Ο κατάλογος του server (αριθμός → όνομα), από το τελευταίο refreshNames. */
    @Volatile private var dir: Map<String, String> = emptyMap()
    /** Αρχείο που έρχεται: τα κομμάτια του μέχρι το file.done. */
    private class RxFile(val peer: String, val meta: Hpp.L4.FileMeta, val parts: Array<ByteArray?>) { @Volatile var done = false }
    private val rxFiles = ConcurrentHashMap<String, RxFile>()
    /** Πρόοδος κλήσης για το UI· null = το προεπιλεγμένο κείμενο. */
    val dialStatus = MutableStateFlow<String?>(null)

    /** Τα σήματα μιας κλήσης από τη συσκευή του απέναντι· όσα έρθουν πριν από το [callLink] περιμένουν εδώ. */
    class CallSlot(val number: String, val device: String) {
        private val inbox = Channel<JSONObject>(Channel.UNLIMITED)
        val flow: Flow<JSONObject> = inbox.receiveAsFlow()
        fun put(j: JSONObject) { inbox.trySend(j) }
        @Volatile var rang = false
        /** Χτυπά: ήρθε call.ring και δεν απαντήθηκε ούτε απορρίφθηκε ακόμη. */
        @Volatile var ringing = false
        @Volatile var video = false
    }
    /** Οι ζωντανές κλήσεις ανά cid· μένουν 5 s μετά το τέλος. */
    val calls = ConcurrentHashMap<String, CallSlot>()
    /** TURN που ζητήθηκε πριν από την κλήση. */
    @Volatile var turnJob: Deferred<Turn?>? = null

    sealed interface Event {
        /** Πρόσκληση σε συνδιάσκεψη στο σκέλος [cid]: ο [from] προσθέτει τον [peer]· με [dial] καλούμε εμείς. */
        data class Conf(val cid: String, val from: String, val peer: String, val conf: String, val dial: Boolean, val video: Boolean) : Event
    }
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 16)
    val events: SharedFlow<Event> = _events

    private val started = AtomicBoolean(false)
    private val kpBusy = AtomicBoolean(false)
    @Volatile private var net: Job? = null

    /** Μία φορά ανά διεργασία, με το application context. */
    fun start(ctx: Context) {
        if (!started.compareAndSet(false, true)) return
        app = ctx.applicationContext
        AppUpdater.init(app)
        vault = StateVault.get(app)
        api = ControlApi(vault).also { it.onLoggedOut = { scope.launch { stopSession() } } }
        val tokens = AccessTokenSource()
        socket = SignalSocket(scope, api.http, { tokens() }, ::refreshApi, ::currentDeviceId)
        sessions = Sessions(vault, ControlKeyDirectory(), GroupOpsImpl()).also { it.load() }
        CallLog.init(vault)
        runCatching { vault.read(STORE)?.let { store.loadJson(String(it, Charsets.UTF_8)) } }
        runCatching { vault.read("outbox_v1")?.let { outbox.loadJson(String(it, Charsets.UTF_8)) } }
        publish()
        scheduleSweep()
        scope.launch { collectSocketState() }
        scope.launch { collectWsEvents(scope) }
        runCatching {
            app.getSystemService(ConnectivityManager::class.java)
                .registerNetworkCallback(NetworkRequest.Builder().build(), WatchNetwork())
        }
        _session.value = api.session
        if (api.session != null) startNetwork()
    }

    /** Σύνδεση με αριθμό/όνομα χρήστη και κωδικό. */
    suspend fun login(login: String, password: String, deviceName: String = Build.MODEL): Session =
        api.login(login, password, deviceName).also { signedIn(it) }

    /** Νέος λογαριασμός από πρόσκληση. */
    suspend fun redeem(code: String, username: String?, password: String?, displayName: String?, deviceName: String = Build.MODEL): Session =
        api.redeem(code, username, password, displayName, deviceName).also { signedIn(it) }

    private fun signedIn(s: Session) {
        _session.value = s
        startNetwork()
    }

    private fun startNetwork() {
        if (net?.isActive != true) net = scope.startHellas()
    }

    /** Σταματά το socket και αποθηκεύει την κατάσταση MLS· η συνεδρία μένει. */
    suspend fun stopNetwork() {
        net?.cancel(); net = null
        socket.stop()
        channels.values.forEach { it.close(sendBye = false) }
        flushMlsState()
    }

    /** Κλειδιά MLS: ταυτότητα της συσκευής, credential στον server, αρκετά key packages. */
    suspend fun setupKeys() {
        val s = api.session ?: throw ApiException(401, "Δεν είστε συνδεδεμένοι")
        if (!Mls.open(app) || Mls.identity != PeerVerify.identity(s.number, s.deviceId)) Mls.init(s.number, s.deviceId)
        api.putCredential(Mls.cred)
        topUpKeyPackages()
    }

    private suspend fun topUpKeyPackages() {
        val have = api.keyCount()
        if (have < KP_LOW) api.uploadKeyPackages(Mls.keyPackages(KP_BATCH - have))
    }

    /** Συμπλήρωση των key packages, χωρίς δύο ταυτόχρονες. */
    suspend fun ensureKeyPackagesOnce() {
        if (!kpBusy.compareAndSet(false, true)) return
        try { topUpKeyPackages() } finally { kpBusy.set(false) }
    }

    /** Παρουσία για όσους έχουμε συνομιλία ή μηνύματα σε αναμονή, και για τις επαφές του καταλόγου. */
    fun subscribePresence() = socket.subscribe(store.peers() + outbox.peers() + dir.keys)

    suspend fun refreshNames() {
        dir = api.directory().associate { it.number to it.name }
        subscribePresence()
        if (dir.count { (n, name) -> store.setDirName(n, name) } > 0) changed()
    }

    fun name(peer: String): String = store.name(peer)

    /** One at a time: a snapshot taken before another thread's change must not overwrite that thread's newer one. */
    @Synchronized fun publish() {
        _conversations.value = store.conversations()
        _profiles.value = store.profilesSnapshot()
        msgFlows.forEach { (n, f) -> f.value = store.messages(n) }
    }

    fun persistStoreNow() { runCatching { vault.write(STORE, store.toJson().toByteArray(Charsets.UTF_8)) } }

    /** Μια συνομιλία που μόλις άρχισε παίρνει το όνομα του καταλόγου. */
    fun changed() { dir.forEach { (n, name) -> store.setDirName(n, name) }; persistStore(); publish(); scheduleSweep() }

    /** Το σκούπισμα των ληγμένων τρέχει στην πιο κοντινή λήξη. */
    fun scheduleSweep() {
        val next = store.nextExpiry()
        if (next > 0 && (sweepAt == 0L || next < sweepAt)) { sweepAt = next; scope.launch { runSweepAfter(next) } }
    }

    /** Λήξη ενός νέου μηνύματος με τον χρονοδιακόπτη της συνομιλίας· 0 = δεν λήγει. */
    private fun expAt(number: String, ts: Long) = store.timer(number).let { if (it > 0) ts + it * 1000 else 0L }

    /** Τα σήματα που κράτησε ο server όσο λείπαμε, σελίδα-σελίδα, όπως αν ήρθαν από το socket. */
    suspend fun drainFolder(folder: String, page: String) {
        var p = page.toInt()
        while (true) {
            val items = runCatching { api.authed("GET", "/folders/$folder?page=$p").optJSONArray("items").objs() }
                .getOrDefault(emptyList())
            if (items.isEmpty()) return
            for (o in items) socket.handle(o.put("op", "sig").toString())
            p++
        }
    }

    /** Περιοδικά ή όταν γυρίσει το δίκτυο. */
    suspend fun retryLoop() {
        while (true) {
            withTimeoutOrNull(RETRY_MS) { retryWaitForWake() }
            runCatching { retry() }
        }
    }

    private suspend fun retry() {
        val now = System.currentTimeMillis()
        store.pruneSeen(now)
        // Ό,τι έμεινε χωρίς ack πέρα από τη διατήρηση αποτυγχάνει.
        val gone = outbox.expire(now)
        if (gone.isNotEmpty()) { gone.forEach { store.setState(it, MsgState.FAILED) }; changed(); persistOutbox() }
        if (!socket.isReady) return
        sessions.pendingWelcomes().forEach { sendWelcome(it) }
        sessions.devicesWithPendingCommit().forEach { sendPendingCommit(it) }
        if (outbox.dueNow(now)) outbox.devicesWithPending().forEach { flush(it) }
    }

    fun isBlocked(number: String): Boolean = sessions.isBlocked(number)

    /** Ανοίγει (ή δημιουργεί) τη συνομιλία και φροντίζει να φτάνουμε τον αριθμό. */
    fun openConversation(number: String, name: String? = null) {
        store.ensure(number)
        name?.let { store.setName(number, it, user = true) }
        changed()
        subscribePresence()
        api.session?.let { s -> scope.launch { ensureReachable(number, s) } }
    }

    /** Ο server στέλνει την τρέχουσα παρουσία κάθε αριθμού που εγγράφεται. */
    fun refreshPresence(number: String) {
        socket.subscribe(store.peers() + outbox.peers() + number + dir.keys)
    }

    /** Νέο κείμενο: η δική μας φυσαλίδα αμέσως (QUEUED), η αποστολή στο παρασκήνιο. */
    fun sendText(number: String, text: String, reply: String? = null) {
        val mid = Hpp.uuid7()
        val ts = System.currentTimeMillis()
        store.add(ChatMsg(mid, number, true, text, ts, MsgState.QUEUED, reply = reply, exp = expAt(number, ts)))
        changed()
        scope.launch { sendText(number, mid, text, reply, ts, Hpp.text(mid, text, reply, ts).toString(), LinkPreview.firstUrl(text)) }
    }

    /** Ένα L4 στο outbox του αριθμού, πριν μάθουμε τις συσκευές του. */
    private fun enqueue(number: String, l4: JSONObject) {
        outbox.enqueue(l4.getString("mid"), number, listOf(Outbox.UNROUTED), l4.toString(), System.currentTimeMillis())
        persistOutbox()
    }

    /** L4 ελέγχου (αντίδραση, διόρθωση, χρονοδιακόπτης, προφίλ, απόδειξη): outbox, μετά δρομολόγηση. */
    private fun control(number: String, l4: JSONObject) {
        enqueue(number, l4)
        api.session?.let { s -> scope.launch { runCatching { routeControl(number, s) } } }
    }

    /**
     * Αρχείο ή φωνητικό: file.meta, κομμάτια των [Hpp.FILE_CHUNK] bytes (τα σώματά τους στο vault ως
     * oc_<mid>_<i>) και file.done μέσα από το outbox. Το δικό μας αντίγραφο μένει ως media_<mid>.
     * Επιστρέφει το mid, ή null όταν δεν στάλθηκε.
     */
    suspend fun sendFile(
        recipientNumber: String?, filename: String, rawMime: String, fileData: ByteArray,
        isVoicemail: Boolean = false, durationSeconds: Int = 0,
    ): String? {
        val number = recipientNumber?.takeIf { it.isNotBlank() } ?: return null
        if (fileData.size > Hpp.MAX_FILE) return null
        val mid = Hpp.uuid7()
        val now = System.currentTimeMillis()
        val vm = isVoicemail && rawMime.startsWith("audio/")
        val dur = if (vm) durationSeconds.coerceIn(0, Hpp.VOICEMAIL_MAX_S) else 0
        val sha = Chunking.sha256(fileData)
        val n = (fileData.size + Hpp.FILE_CHUNK - 1) / Hpp.FILE_CHUNK
        val all = listOf(Outbox.UNROUTED)
        runCatching {
            vault.write("media_$mid", fileData)
            outbox.enqueue("$mid#m", number, all, Hpp.fileMeta(mid, filename, fileData.size.toLong(), rawMime, sha, n, vm, dur).toString(), now)
            for (i in 0 until n) {
                val part = fileData.copyOfRange(i * Hpp.FILE_CHUNK, minOf((i + 1) * Hpp.FILE_CHUNK, fileData.size))
                vault.write("oc_${mid}_$i", Hpp.fileChunk(mid, i, Base64.getEncoder().encodeToString(part)).toString().toByteArray())
                outbox.enqueue("$mid#$i", number, all, "oc_${mid}_$i", now)
            }
            // Το done φέρει το mid του μηνύματος: το ack του το κάνει SENT.
            outbox.enqueue(mid, number, all, Hpp.fileDone(mid).toString(), now)
        }.onFailure { return null }
        val f = FileInfo(filename, fileData.size.toLong(), rawMime, sha, n, true, vm, dur)
        store.add(ChatMsg(mid, number, true, "", now, MsgState.QUEUED, file = f, exp = expAt(number, now)))
        changed()
        persistOutbox()
        api.session?.let { runCatching { routeFile(number, it) } }
        return mid
    }

    /** Τα bytes ενός αρχείου που στείλαμε ή πήραμε ολόκληρο. */
    fun fileBytes(mid: String): ByteArray? = runCatching { vault.read("media_$mid") }.getOrNull()

    /** Ένωση των κομματιών, έλεγχος sha256 και αποθήκευση ως media_<mid>· όσο λείπει κομμάτι, περιμένει. */
    fun finishFile(peer: String, mid: String) {
        val rx = rxFiles[mid]?.takeIf { it.peer == peer } ?: return
        if (rx.parts.any { it == null }) return
        rxFiles.remove(mid)
        val bytes = ByteArrayOutputStream().apply { rx.parts.forEach { write(it!!) } }.toByteArray()
        val ok = bytes.size.toLong() == rx.meta.size && Chunking.sha256(bytes) == rx.meta.sha256 &&
            runCatching { vault.write("media_$mid", bytes) }.isSuccess
        if (store.update(peer, mid) { it.copy(file = it.file?.copy(ok = ok)) }) changed()
    }

    /** Το προφίλ μας για τον αριθμό, μία φορά ανά εκδοχή· null = το έχει ήδη. */
    private fun profileL4(number: String): JSONObject? {
        val me = store.profile("me") ?: return null
        if (store.profileSentVer(number) >= me.ver) return null
        store.setProfileSent(number, me.ver)
        persistStore()
        return Hpp.profile(me.status, me.avatar, me.ver)
    }

    /** Νέα κατάσταση/avatar: νέα εκδοχή, που φεύγει σε κάθε συνομιλία. */
    fun setMyProfile(status: String, avatar: String?) {
        val ver = maxOf(System.currentTimeMillis(), (store.profile("me")?.ver ?: 0L) + 1)
        store.setProfile("me", PeerProfile(status, avatar, ver))
        changed()
        for (p in store.peers()) profileL4(p)?.let { control(p, it) }
    }

    fun timer(number: String): Long = store.timer(number)

    /** Χρονοδιακόπτης εξαφάνισης για τα νέα μηνύματα, και στις δύο συσκευές. */
    fun setTimer(number: String, secs: Long) {
        store.setTimer(number, secs)
        changed()
        control(number, Hpp.timer(secs))
    }

    /** Τα μηνύματα μιας συνομιλίας, όπως αλλάζουν. */
    fun messages(number: String): StateFlow<List<ChatMsg>> =
        msgFlows.getOrPut(number) { MutableStateFlow(store.messages(number)) }

    fun react(number: String, mid: String, emoji: String, on: Boolean = true) {
        if (!store.update(number, mid) { it.copy(react = if (on) it.react + ("me" to emoji) else it.react - "me") }) return
        changed()
        control(number, Hpp.react(mid, emoji, on))
    }

    /** Διόρθωση δικού μας μηνύματος. */
    fun edit(number: String, mid: String, body: String) {
        if (body.isBlank() || !store.update(number, mid) { m -> m.takeIf { it.mine && !it.deleted }?.copy(body = body, edited = true) }) return
        changed()
        control(number, Hpp.edit(mid, body))
    }

    /** Διαγραφή για όλους (μόνο δικά μας μηνύματα). */
    fun redact(number: String, mid: String) {
        if (!store.update(number, mid) { m -> m.takeIf { it.mine }?.copy(body = "", deleted = true, file = null) }) return
        dropMedia(listOf(mid))
        changed()
        control(number, Hpp.redact(mid))
    }

    /** Διαγραφή μόνο από αυτή τη συσκευή. */
    fun delete(number: String, mid: String) {
        if (!store.remove(number, mid)) return
        dropMedia(listOf(mid))
        changed()
    }

    fun star(number: String, mid: String, on: Boolean) { if (store.update(number, mid) { it.copy(starred = on) }) changed() }

    fun starred(): List<ChatMsg> = store.starred()

    /** Προώθηση ενός κειμένου σε άλλον αριθμό. */
    fun forward(to: String, text: String) = sendText(to, text)

    /** «Πληκτρολογώ» κατευθείαν στα ανοιχτά κανάλια του αριθμού, χωρίς outbox. */
    fun sendTyping(number: String, on: Boolean = true) {
        val body = Hpp.typing(on).toString()
        for (d in sessions.devicesOf(number)) {
            val ch = channels[d]?.takeIf { it.state == HppChannel.State.OPEN } ?: continue
            val g = sessions.groupFor(d) ?: continue
            scope.launch { sendTypingMls(ch, g, body) }
        }
    }

    /** Η συνομιλία διαβάστηκε: απόδειξη ανάγνωσης για όσα δεν είχαμε δει. */
    fun markRead(number: String) {
        val unread = store.unreadMids(number)
        if (unread.isEmpty()) return
        store.markRead(number, System.currentTimeMillis())
        changed()
        control(number, Hpp.receipt(unread, "read"))
    }

    /** Το φωνητικό ακούστηκε. */
    fun markHeard(number: String, mid: String) {
        if (store.update(number, mid) { m -> m.file?.let { m.copy(file = it.copy(heard = true)) } }) changed()
    }

    fun setName(number: String, name: String) { store.setName(number, name, user = true); changed() }
    fun setPinned(number: String, on: Boolean) { store.setPinned(number, on); changed() }
    fun setMuted(number: String, on: Boolean) { store.setMuted(number, on); changed() }
    fun move(number: String, dir: Int) { if (store.move(number, dir)) changed() }
    fun isSecure(number: String): Boolean = store.isSecure(number)
    fun setSecure(number: String, on: Boolean) { store.setSecure(number, on); changed() }
    fun draft(number: String): String = store.draft(number)
    fun setDraft(number: String, text: String) { store.setDraft(number, text); changed() }

    private fun dropFiles(number: String) = dropMedia(store.messages(number).filter { it.file != null }.map { it.mid })

    /** Εκκαθάριση: τα μηνύματα φεύγουν, η συνομιλία μένει. */
    fun clearConversation(number: String) { dropFiles(number); store.clear(number); changed() }

    fun removeConversation(number: String) { dropFiles(number); store.removeConversation(number); changed() }

    /** Επίπεδο ασφάλειας του κλειδιού του vault: STRONGBOX, TEE ή SOFTWARE. */
    fun keystoreLevel(): String = vault.securityLevel()

    private fun backupKey(pw: CharArray, salt: ByteArray) = SecretKeySpec(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(pw, salt, BACKUP_ITER, 256)).encoded, "AES")

    /** Τα μηνύματα, κρυπτογραφημένα με τον κωδικό. */
    fun exportBackup(pw: CharArray): ByteArray {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, backupKey(pw, salt)) }
        return BACKUP_MAGIC + salt + c.iv + c.doFinal(store.toJson().toByteArray(Charsets.UTF_8))
    }

    /** Πόσα μηνύματα προστέθηκαν· null = λάθος κωδικός ή αρχείο. */
    fun importBackup(data: ByteArray, pw: CharArray): Int? = runCatching {
        require(data.size > 32 && data.copyOfRange(0, 4).contentEquals(BACKUP_MAGIC))
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, backupKey(pw, data.copyOfRange(4, 20)), GCMParameterSpec(128, data, 20, 12))
        val other = MessageStore().apply { loadJson(c.doFinal(data, 32, data.size - 32).toString(Charsets.UTF_8)) }
        store.mergeFrom(other).also { changed() }
    }.getOrNull()

    /** Αποσύνδεση: ο server ξεχνά τη συνεδρία και το δίκτυο σταματά· τα μηνύματα μένουν στη συσκευή. */
    suspend fun signOut() {
        api.logout()
        stopSession()
    }

    suspend fun logout() = signOut()

    /** Ο χρήστης δέχτηκε το νέο κλειδί του αριθμού: ξεμπλοκάρει και οι ομάδες ξαναχτίζονται. */
    fun acceptKeyChange(number: String) {
        sessions.acceptKeyChange(number)
        scope.launch { runCatching { gr.peldero.hellas.p2p.acceptKeyChange(number) } }
    }

    /** Ο χρήστης είδε ότι ο αριθμός απέκτησε νέα συσκευή. */
    fun ackNewDevice(number: String) = sessions.ackNewDevice(number)

    /** Ομάδες MLS με κάθε συσκευή του αριθμού, δρομολόγηση των μηνυμάτων που περιμένουν και αποστολή. */
    suspend fun route(number: String, s: Session) {
        profileL4(number)?.let { enqueue(number, it) }
        sessions.ensure(number, s.number, s.deviceId).forEach { sendWelcome(it) }
        for (d in sessions.takeRevoked()) { outbox.dropDevice(d); channels.remove(d)?.close(sendBye = false) }
        val devices = sessions.devicesOf(number)
        outbox.unrouted().filter { it.peer == number }.forEach { outbox.route(it.mid, devices) }
        persistOutbox()
        devices.forEach { flush(it) }
    }

    private suspend fun sendWelcome(g: Sessions.Group) {
        val w = g.welcome ?: return
        val id = Hpp.uuid7()
        socket.expectAck(id)
        sendWelcomeSig(g, SigAck.withId(Hpp.sigWelcome(g.group, w), id), id)
    }

    private suspend fun sendPendingCommit(device: String) {
        val g = sessions.groupFor(device) ?: return
        val commit = g.commit ?: return
        val id = Hpp.uuid7()
        socket.expectAck(id)
        sendCommit(device, SigAck.withId(Hpp.sigMls(g.group, commit), id), id, g)
    }

    /** Νέα κλειδιά όταν έρθει η σειρά μας (ανά μηνύματα ή χρόνο). */
    suspend fun maybeRotate(device: String) {
        if (sessions.rotationDue(device) && sessions.iRotateNow(device) && sessions.rotate(device) != null) sendPendingCommit(device)
    }

    /** Στέλνει ό,τι οφείλεται στη συσκευή, ή ανοίγει κανάλι γι' αυτό. */
    fun flush(device: String) {
        val g = sessions.groupFor(device) ?: return
        val now = System.currentTimeMillis()
        val due = outbox.due(device, now)
        if (due.isEmpty()) return
        val ch = channels[device]
        if (ch?.state == HppChannel.State.OPEN) {
            val token = System.nanoTime()
            if (flushing.putIfAbsent(device, token) == null) scope.launch { flushDevice(device, due, g, ch, token) }
        } else if (ch == null && (openAfter[device] ?: 0L) <= now && opening.add(device)) {
            scope.launch { openForFlush(g, device) }
        }
    }

    suspend fun openChannel(peerNumber: String, device: String, cid: String, initiator: Boolean): HppChannel? = runCatching {
        val turn = api.turnRecent(480_000L) ?: runCatching { api.turn() }.getOrNull()
        val ch = HppChannel(app, peerNumber, device, cid, initiator, RtcFactory.iceServers(turn), scope, { j -> sendRtc(device, j) }, listener)
        channels.put(device, ch)?.close(sendBye = false)
        if (initiator) ch.start()
        ch
    }.getOrNull()

    /** Το επόμενο άνοιγμα καναλιού προς τη συσκευή περιμένει όλο και περισσότερο. */
    fun channelBackoff(device: String) {
        val n = openFails.merge(device, 1, Int::plus) ?: 1
        openAfter[device] = System.currentTimeMillis() + Outbox.backoff(n)
    }

    /** Mids στον αέρα προς τη συσκευή· όσα περίμεναν ack πάνω από [INFLIGHT_MS] ξαναστέλνονται. */
    fun inflightMids(device: String, now: Long): Set<String> {
        inflight.entries.removeIf { now - it.value.at > INFLIGHT_MS }
        return inflight.values.filter { it.device == device }.mapTo(HashSet()) { it.mid }
    }

    /** Το L4 μιας εγγραφής του outbox, όπως θα κρυπτογραφηθεί· τα κομμάτια αρχείων είναι στο vault (null = χάθηκε). */
    fun resolveL4(l4: String): String? =
        if (l4.startsWith("oc_")) runCatching { vault.read(l4)?.toString(Charsets.UTF_8) }.getOrNull() else l4

    fun scheduleAckCheck(device: String) {
        ackCheck.computeIfAbsent(device) { scope.launch { checkAckAfter(INFLIGHT_MS, device) } }
    }

    fun persistStore() = persistStoreLater()

    /** Η συσκευή δεν είναι συνδεδεμένη. */
    fun markOffline(number: String, device: String) {
        val left = _presence.value[number].orEmpty() - device
        _presence.value = _presence.value + (number to left)
        if (left.isEmpty()) _online.value = _online.value + (number to false)
    }

    /** Ο server δεν ξέρει τη συσκευή: την ξεχνάμε και ξαναβρίσκουμε τον αριθμό. */
    fun onNoDevice(number: String, device: String) {
        api.noteRevoked(number, device)
        sessions.drop(device)
        outbox.dropDevice(device)
        persistOutbox()
        channels.remove(device)?.close(sendBye = false)
        scope.launch { onNoDeviceRoute(number) }
    }

    /** Ο απέναντι δεν εφάρμοσε το commit μας: νέα ομάδα. */
    fun onCommitRejected(device: String) {
        val number = sessions.peerNumberOf(device) ?: return
        sessions.drop(device)
        scope.launch { CommitRejection(number).run() }
    }

    /** Σήμα rtc.* προς τη συσκευή, κρυπτογραφημένο, με τη σειρά που ζητήθηκε. */
    fun sendRtc(device: String, l4: JSONObject) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { rtcLock.withLock { runCatching { rtcSend(device, l4) } } }
    }

    /**
     * Πριν από μια κλήση: μια συσκευή του αριθμού σε σύνδεση, με ομάδα MLS που έχει το welcome της, και νέο cid.
     * null = δεν βρέθηκε (ή ο αριθμός είναι μπλοκαρισμένος).
     */
    suspend fun prepareCall(number: String): Pair<String, String>? {
        val s = api.session ?: return null
        if (isBlocked(number)) return null
        dialStatus.value = null
        prewarmCallInit()
        turnJob = scope.async { prewarmTurn() }
        ensureReachable(number, s)
        var woke = false
        val device = withTimeoutOrNull(DIAL_MS) {
            var d: String? = null
            while (d == null) {
                val live = _presence.value[number].orEmpty()
                val ready = sessions.devicesOf(number).filter { sessions.groupFor(it)?.welcome == null }
                d = ready.firstOrNull { it in live }
                // Καμία συσκευή σε σύνδεση: ξυπνάμε μία φορά όσες ξέρουμε.
                if (d == null && !woke && number in _presence.value && live.isEmpty() && ready.isNotEmpty()) {
                    woke = true
                    ready.forEach { socket.wake(it, "call") }
                }
                if (d == null) delay(250)
            }
            d
        } ?: return null
        return Hpp.uuid7() to device
    }

    /** Η σύνδεση μιας κλήσης με τη συσκευή· για εισερχόμενη, ό,τι περίμενε στο slot της. */
    fun callLink(cid: String, device: String, number: String): CallLink {
        val slot = calls.computeIfAbsent(cid) { CallSlot(number, device) }
        slot.ringing = false
        return HellasCallLink(cid, slot, device)
    }

    fun callNumber(cid: String): String? = calls[cid]?.number

    fun callProgress(cid: String, stage: String) {
        calls[cid]?.let { sendRtc(it.device, P2PSignaling.progress(cid, stage)) }
    }

    /** Απόρριψη εισερχόμενης: bye στον καλούντα, και το slot φεύγει. */
    fun declineCall(cid: String, device: String, reason: String = "declined") {
        calls[cid]?.ringing = false
        sendRtc(device, P2PSignaling.bye(cid, reason))
        endCall(cid)
    }

    /** Λέει στον απέναντι του σκέλους [legCid] να προσθέσει τον [peerNumber] στη συνδιάσκεψη [conf]. */
    fun sendConf(legCid: String, peerNumber: String, conf: String, dial: Boolean, video: Boolean) {
        val slot = calls[legCid] ?: return
        sendRtc(slot.device, JSONObject().put("t", "rtc.conf").put("cid", legCid).put("peer", peerNumber)
            .put("conf", conf).put("dial", dial).put("video", video))
    }

    /** Διαγνωστικά μιας κλήσης που τελείωσε· rtt και απώλεια από τη σύνοψη ποιότητας. */
    fun diagCall(path: String, durationS: Int, setupMs: Int?, cid: String, quality: JSONObject?) {
        val to = callNumber(cid).orEmpty()
        val rtt = quality?.takeIf { it.has("rtt_avg") }?.optInt("rtt_avg")
        val loss = quality?.takeIf { it.has("loss_avg") }?.optDouble("loss_avg")
        scope.launch { gr.peldero.hellas.p2p.diagCall(path, rtt, loss, durationS, setupMs, to, quality ?: JSONObject()) }
    }

    fun endCall(cid: String) {
        scope.launch { gr.peldero.hellas.p2p.endCall(cid) }
    }

    /** Σήματα κλήσης: στο slot του cid· ένα νέο call.ring χτυπά. */
    private fun onCallRtc(number: String, device: String, r: Hpp.L4.Rtc) {
        val slot = calls.computeIfAbsent(r.cid) { CallSlot(number, device) }
        slot.put(r.json)
        if (r.t == "call.ring" && !slot.rang) onRing(slot, r.cid, r.json.optBoolean("video"))
        if (r.t == "rtc.bye") ringOver(r.cid, slot)
    }

    /** Νέα εισερχόμενη: συνδιάσκεψη που περιμέναμε, αναμονή αν μιλάμε ήδη, αλλιώς κουδούνισμα. */
    private fun onRing(slot: CallSlot, cid: String, video: Boolean) {
        slot.rang = true; slot.ringing = true; slot.video = video
        val inc = CallBus.Incoming(cid, slot.number, slot.device, video)
        if (CallBus.takeConf(slot.number)) {
            CallBus.confJoin.value = inc.copy(autoAnswer = true)
            return
        }
        if (CallBus.inCall.value && CallBus.legs.value >= CallBus.MAX_LEGS) {
            CallLog.missed(cid, slot.number, video)
            declineCall(cid, slot.device, "busy")
            return
        }
        callProgress(cid, P2PSignaling.STAGE_DELIVERED)
        prewarmCallInit()
        if (CallBus.inCall.value) CallBus.waiting.value = inc else CallBus.incoming.value = inc
        callProgress(cid, P2PSignaling.STAGE_RINGING)
        scope.launch { delay(RING_MS); ringOver(cid, slot) }
    }

    /** Το κουδούνισμα τελείωσε χωρίς απάντηση: αναπάντητη. */
    private fun ringOver(cid: String, slot: CallSlot) {
        if (!slot.ringing) return
        slot.ringing = false
        CallLog.missed(cid, slot.number, slot.video)
        for (f in listOf(CallBus.incoming, CallBus.waiting, CallBus.confJoin)) f.update { if (it?.cid == cid) null else it }
        endCall(cid)
    }

    private val listener = object : HppChannel.Listener {
        override fun onOpen(ch: HppChannel) {
            openFails.remove(ch.peerDevice); openAfter.remove(ch.peerDevice)
            api.session?.let { ch.sendCtrl(Hpp.hello(it.deviceId, it.number)) }
            flush(ch.peerDevice)
        }

        // Με τη σειρά που φτάνουν: το κλείδωμα του rxLock ζητείται πριν αφήσουμε το νήμα.
        override fun onFrame(ch: HppChannel, text: String) {
            scope.launch(start = CoroutineStart.UNDISPATCHED) { runCatching { onFrameOk(ch, text, Hpp.MAX_FRAME) } }
        }

        override fun onFrameReassembled(ch: HppChannel, payload: ByteArray) {
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                runCatching { onFrameOk(ch, String(payload, Charsets.UTF_8), Chunking.MAX_TOTAL) }
            }
        }

        override fun onClosed(ch: HppChannel) { channels.remove(ch.peerDevice, ch) }
    }

    suspend fun onFrameLocked(ch: HppChannel, text: String, maxBytes: Int) {
        when (val f = Hpp.parseFrame(text, maxBytes)) {
            is Hpp.Frame.Hello -> if (!Hpp.versionOk(f) || f.dev != ch.peerDevice || f.num != ch.peerNumber) {
                ch.sendCtrl(Hpp.bye("hello")); ch.close(sendBye = false)
            }
            is Hpp.Frame.Mls -> {
                if (sessions.groupFor(ch.peerDevice)?.group != f.grp) { ch.sendCtrl(Hpp.err(f.id, "UNKNOWN_GROUP")); return }
                val d = try { Mls.dec(f.grp, f.m) } catch (e: MlsException) { ch.sendCtrl(Hpp.err(f.id, e.code)); return }
                var dup = false
                if (d.kind == "commit") sessions.noteEpoch(ch.peerDevice, d.epoch)
                else Hpp.parseL4(d.text)?.let { dup = onL4(ch.peerNumber, ch.peerDevice, it) }
                ch.sendCtrl(Hpp.ack(f.id, dup))
            }
            is Hpp.Frame.Ack -> {
                val sent = inflight.remove(f.ref) ?: return
                if (outbox.ack(sent.device, sent.mid) && store.setState(sent.mid, MsgState.SENT)) changed()
                // Κομμάτι αρχείου που το πήραν όλες οι συσκευές: το σώμα του φεύγει από το vault.
                if ('#' in sent.mid && !outbox.hasMid(sent.mid)) AckCleanup(sent.mid.substringBefore('#'), sent.mid.substringAfter('#')).run()
                persistOutbox()
                flush(sent.device)
            }
            is Hpp.Frame.Err -> inflight.remove(f.ref)?.let { Diag.i("frame err code=${f.code} dev=${it.device.take(8)}") }
            Hpp.Frame.Ping -> ch.sendCtrl(Hpp.pong())
            Hpp.Frame.Pong, null -> Unit
            is Hpp.Frame.Bye -> ch.close(sendBye = false)
        }
    }

    /** Νέο μήνυμα ενώ η εφαρμογή δεν φαίνεται και η συνομιλία δεν είναι σε σίγαση: ειδοποίηση. */
    private fun notifyIncoming(m: ChatMsg) {
        if (!CallBus.foreground && !store.isMuted(m.peer)) MessageNotifier.post(app, m)
    }

    /** Εφαρμογή ενός L4 από τον [peer]· true όταν είναι διπλότυπο. */
    internal suspend fun onL4(peer: String, device: String, l4: Hpp.L4): Boolean {
        val now = System.currentTimeMillis()
        when (l4) {
            is Hpp.L4.Text -> {
                val m = ChatMsg(l4.mid, peer, false, l4.body, l4.ts, MsgState.RECEIVED, reply = l4.reply, preview = l4.lp, exp = expAt(peer, now))
                if (!store.addIncoming(m, now)) return true
                notifyIncoming(m)
                changed()
            }
            is Hpp.L4.Receipt -> if (l4.st == "read" && l4.to.map { store.setState(it, MsgState.READ) }.any { it }) changed()
            is Hpp.L4.React -> if (store.update(peer, l4.to) { it.copy(react = if (l4.on) it.react + (peer to l4.emoji) else it.react - peer) }) changed()
            is Hpp.L4.Edit -> if (store.update(peer, l4.to) { m -> m.takeIf { !it.mine && !it.deleted }?.copy(body = l4.body, edited = true) }) changed()
            is Hpp.L4.Redact -> if (store.update(peer, l4.to) { m -> m.takeIf { !it.mine }?.copy(body = "", deleted = true, file = null) }) {
                dropMedia(listOf(l4.to)); changed()
            }
            is Hpp.L4.Typing -> _typing.value = _typing.value + (peer to if (l4.on) now + TYPING_MS else 0L)
            is Hpp.L4.Timer -> { store.setTimer(peer, l4.secs); changed() }
            is Hpp.L4.Profile -> if (l4.ver > (store.profile(peer)?.ver ?: -1L)) {
                store.setProfile(peer, PeerProfile(l4.status, l4.avatar, l4.ver)); changed()
            }
            is Hpp.L4.FileMeta -> {
                val f = FileInfo(l4.name, l4.size, l4.mime, l4.sha256, l4.chunks, null, l4.voicemail, l4.dur)
                val m = ChatMsg(l4.mid, peer, false, "", now, MsgState.RECEIVED, file = f, exp = expAt(peer, now))
                if (!store.addIncoming(m, now)) return true
                notifyIncoming(m)
                rxFiles[l4.mid] = RxFile(peer, l4, arrayOfNulls(l4.chunks))
                changed()
            }
            is Hpp.L4.FileChunk -> rxFiles[l4.mid]?.takeIf { it.peer == peer && l4.i < it.parts.size }?.let { rx ->
                // Χαλασμένο base64: κενό κομμάτι, ώστε ο έλεγχος sha να αποτύχει.
                rx.parts[l4.i] = runCatching { Base64.getDecoder().decode(l4.data) }.getOrDefault(ByteArray(0))
                if (rx.done) finishFile(peer, l4.mid)
            }
            is Hpp.L4.FileDone -> rxFiles[l4.mid]?.takeIf { it.peer == peer }?.let { it.done = true; FileMetaFinish(peer, it.meta).run() }
            is Hpp.L4.Rtc -> onRtc(peer, device, l4)
            else -> Unit
        }
        return false
    }

    private suspend fun onSig(e: WsEvent.Sig) {
        val id = SigAck.idOf(e.p)
        when (val sig = Hpp.parseSig(e.p)) {
            is Hpp.Sig.Welcome -> {
                val me = api.session?.deviceId ?: return
                val g = sessions.onWelcome(e.fromNumber, e.from, sig.grp, sig.w, me)
                if (id.isNotEmpty()) replySigAck(e.from, id, sig.grp, if (g != null) SigAck.St.OK else SigAck.St.FAIL)
                if (g != null) flush(e.from)
            }
            is Hpp.Sig.Mls -> {
                val d = if (sessions.groupFor(e.from)?.group == sig.grp) runCatching { Mls.dec(sig.grp, sig.m) }.getOrNull() else null
                if (d?.kind == "commit") sessions.noteEpoch(e.from, d.epoch)
                if (id.isNotEmpty()) replySigAck(e.from, id, sig.grp, if (d != null) SigAck.St.OK else SigAck.St.FAIL)
                val l4 = d?.takeIf { it.kind == "app" }?.let { Hpp.parseL4(it.text) }
                if (l4 is Hpp.L4.Rtc && Hpp.allowedOverWss(l4)) onRtc(e.fromNumber, e.from, l4)
            }
            null -> Unit
        }
    }

    /**
     * rtc.*: πρόσκληση συνδιάσκεψης στα [events]· σήματα κλήσης στο slot τους· του καναλιού δεδομένων στο κανάλι
     * με το ίδιο cid, ή νέο κανάλι για νέα προσφορά.
     */
    private suspend fun onRtc(number: String, device: String, r: Hpp.L4.Rtc) {
        if (r.t == "rtc.conf") {
            val peer = r.json.optString("peer"); val conf = r.json.optString("conf"); val dial = r.json.optBoolean("dial")
            if (!dial) CallBus.expectConf(peer, conf)
            _events.tryEmit(Event.Conf(r.cid, number, peer, conf, dial, r.json.optBoolean("video")))
            return
        }
        if (calls[r.cid]?.device == device || r.t == "call.ring" || r.json.optString("purpose") == "call") {
            onCallRtc(number, device, r); return
        }
        val cur = channels[device]
        if (cur != null && cur.cid == r.cid) { cur.onRtc(r.json); return }
        if (r.t != "rtc.offer" || r.json.optString("purpose") != "data") return
        // Και οι δύο άνοιξαν κανάλι: μένει αυτό της μικρότερης συσκευής.
        val me = api.session?.deviceId ?: return
        if (cur != null && cur.initiator && cur.state == HppChannel.State.CONNECTING && PeerVerify.iWin(me, device)) return
        openChannel(number, device, r.cid, false)?.onRtc(r.json)
    }

    suspend fun onWs(e: WsEvent) {
        when (e) {
            is WsEvent.Ready -> {
                api.updateNumber(e.number)
                _online.value = _online.value + e.onlinePeers.associateWith { true }
                scope.launch { runCatching { onWsRefreshNames() } }
                scope.launch { runCatching { startKeyPackages() } }
                scope.launch { SigQueueDrain().drain() }
                // Ό,τι περίμενε τη σύνδεση: δρομολόγηση και αποστολή.
                api.session?.let { s -> outbox.unrouted().mapTo(HashSet()) { it.peer }.forEach { scope.launch { runCatching { route(it, s) } } } }
                outbox.devicesWithPending().forEach { flush(it) }
            }
            is WsEvent.Presence -> {
                val fresh = e.devices - _presence.value[e.number].orEmpty().toSet()
                _presence.value = _presence.value + (e.number to e.devices)
                _online.value = _online.value + (e.number to e.online)
                api.noteDeviceIds(e.number, e.devices)
                // Συσκευή που μόλις ήρθε: ό,τι της οφείλεται φεύγει τώρα.
                fresh.forEach { outbox.wake(it); flush(it) }
                if (e.online && outbox.unrouted().any { it.peer == e.number }) api.session?.let { s -> scope.launch { runCatching { route(e.number, s) } } }
            }
            is WsEvent.DeviceRevoked -> if (e.deviceId == api.storedDeviceId) {
                // Η συσκευή μας ανακλήθηκε: σβήσιμο κλειδιών και αποσύνδεση.
                sessions.wipe()
                Mls.reset()
                api.forgetSession()
                stopSession()
            }
            is WsEvent.PeerDeviceRevoked -> {
                api.noteRevoked(e.number, e.deviceId)
                sessions.revoke(e.deviceId)
                outbox.dropDevice(e.deviceId)
                persistOutbox()
                channels.remove(e.deviceId)?.close(sendBye = false)
                markOffline(e.number, e.deviceId)
            }
            is WsEvent.AdminCall -> CallBus.adminCall.value = e.toNumber to e.video
            is WsEvent.Push -> if (e.kind == "call") dialStatus.value =
                if (e.ok) "Η συσκευή του παραλήπτη ειδοποιήθηκε…" else "Ο παραλήπτης δεν είναι διαθέσιμος"
            is WsEvent.Closed -> Diag.i("ws closed code=${e.code}")
            is WsEvent.Sig -> onSig(e)
            is WsEvent.Ring -> Unit
        }
    }

    fun persistOutbox() {
        if (outboxDirty.compareAndSet(false, true)) scope.launch { persistOutboxDelayed() }
    }
}
