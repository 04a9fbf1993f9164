package gr.peldero.hellas.p2p

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import gr.peldero.hellas.AppUpdater
import gr.peldero.hellas.call.CallBus
import gr.peldero.hellas.crypto.Mls
import gr.peldero.hellas.crypto.StateVault
import gr.peldero.hellas.data.CallLog
import gr.peldero.hellas.data.Conversation
import gr.peldero.hellas.data.MessageStore
import gr.peldero.hellas.data.Outbox
import gr.peldero.hellas.net.ApiException
import gr.peldero.hellas.net.ControlApi
import gr.peldero.hellas.net.Session
import gr.peldero.hellas.net.SignalSocket
import gr.peldero.hellas.net.WsEvent
import gr.peldero.hellas.net.objs
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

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

    lateinit var app: Context
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var vault: StateVault
    lateinit var api: ControlApi
    lateinit var socket: SignalSocket
    lateinit var sessions: Sessions
    val store = MessageStore()
    val outbox = Outbox()
    val outboxDirty = AtomicBoolean(false)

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
    /** Πρόοδος κλήσης για το UI· null = το προεπιλεγμένο κείμενο. */
    val dialStatus = MutableStateFlow<String?>(null)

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
        gr.peldero.hellas.p2p.stopNetwork()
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

    /** Παρουσία για όσους έχουμε συνομιλία ή μηνύματα σε αναμονή. */
    fun subscribePresence() = socket.subscribe(store.peers() + outbox.peers())

    suspend fun refreshNames() {
        var renamed = false
        for (e in api.directory()) if (store.setDirName(e.number, e.name)) renamed = true
        if (renamed) changed()
    }

    fun name(peer: String): String = store.name(peer)

    fun publish() { _conversations.value = store.conversations() }

    fun persistStoreNow() { runCatching { vault.write(STORE, store.toJson().toByteArray(Charsets.UTF_8)) } }

    fun changed() { persistStoreNow(); publish() }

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
            store.pruneSeen(System.currentTimeMillis())
        }
    }

    suspend fun onWs(e: WsEvent) {
        when (e) {
            is WsEvent.Ready -> {
                api.updateNumber(e.number)
                _online.value = _online.value + e.onlinePeers.associateWith { true }
                scope.launch { runCatching { onWsRefreshNames() } }
                scope.launch { runCatching { startKeyPackages() } }
                scope.launch { SigQueueDrain().drain() }
            }
            is WsEvent.Presence -> {
                _presence.value = _presence.value + (e.number to e.devices)
                _online.value = _online.value + (e.number to e.online)
                api.noteDeviceIds(e.number, e.devices)
            }
            is WsEvent.DeviceRevoked -> if (e.deviceId == api.storedDeviceId) {
                // Η συσκευή μας ανακλήθηκε: αποσύνδεση και σβήσιμο κλειδιών.
                stopSession()
                sessions.wipe()
                Mls.reset()
                api.forgetSession()
            }
            is WsEvent.PeerDeviceRevoked -> {
                api.noteRevoked(e.number, e.deviceId)
                sessions.revoke(e.deviceId)
                outbox.dropDevice(e.deviceId)
                persistOutbox()
            }
            is WsEvent.AdminCall -> CallBus.adminCall.value = e.toNumber to e.video
            is WsEvent.Push -> if (e.kind == "call") dialStatus.value =
                if (e.ok) "Η συσκευή του παραλήπτη ειδοποιήθηκε…" else "Ο παραλήπτης δεν είναι διαθέσιμος"
            is WsEvent.Closed -> Diag.i("ws closed code=${e.code}")
            is WsEvent.Sig, is WsEvent.Ring -> Unit
        }
    }

    fun persistOutbox() {
        if (outboxDirty.compareAndSet(false, true)) scope.launch { persistOutboxDelayed() }
    }
}
