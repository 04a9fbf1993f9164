package gr.peldero.hellas.crypto

import android.content.Context
import android.util.Log

import gr.peldero.hellas.mlspoc.MlsNative

import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * MLS group facade over the native engine.
 *
 * The engine owns the MLS state; this object loads it from and saves it to
 * [StateVault] as a single blob under [STATE]. Mutating commands save at once,
 * `enc`/`dec` save debounced. All commands run serially on one dedicated thread.
 */
object Mls {
    private var nativeHandle: Long = 0
    private var vault: StateVault? = null
    // Written on the MLS thread, readable from any thread.
    @Volatile
    var identity: String = ""
        private set
    @Volatile
    var cred: String = ""
        private set

    data class Epoch(val epoch: Long, val active: Boolean, val members: List<String>)

    data class Created(val group: String, val welcome: String, val epoch: Long)

    data class Commit(val commit: String, val epoch: Long)

    /** [text] is null when the engine returned none. */
    data class Decrypted(val kind: String, val text: String?, val epoch: Long)

    // Single thread: every native call is serialised on it.
    private val exec = Executors.newSingleThreadExecutor { r -> Thread(r, "hellas-mls") }
    private val dispatcher = exec.asCoroutineDispatcher()
    // Pending persist timer. It schedules work on the one MLS thread; it never
    // writes files directly. Daemon, so it does not keep the process alive.
    private val persistTimer =
        Executors.newSingleThreadScheduledExecutor {
            r -> Thread(r, "hellas-mls-persist").apply { isDaemon = true }
        }
    private val persistScheduled = AtomicBoolean(false)
    @Volatile
    private var dirty = false
    @Volatile
    private var lastPersistAt = 0L
    // Reset-generation token. reset() bumps it before freeing nativeHandle;
    // timer callbacks capture the expected value and check it on the MLS thread,
    // so a timer from before a reset does not persist.
    @Volatile
    private var gen = 0
    private const val PERSIST_MIN_MS = 1_000L
    // Size of the last loaded or saved state blob; larger than STATE_WARN_BYTES is logged.
    @Volatile
    var lastStateBytes = 0
        private set
    val STATE_WARN_BYTES = 2_500_000

    private const val STATE = "mls_state"

    /**
     * This is only called on the MLS thread, so creating the engine lazily needs no lock.
     */
    private fun handle(): Long {
        var h = nativeHandle
        if (h == 0L) {
            h = MlsNative.newHandle()
            nativeHandle = h
        }
        return h
    }

    private fun raw(cmd: JSONObject, mutating: Boolean): JSONObject {
        val out = JSONObject(MlsNative.handle(handle(), cmd.toString()))
        if (out.has("error")) {
            // A failed command throws before any persist, so a failing mutating command saves
            // nothing.
            throw MlsException(out.optString("error"), out.optString("detail"))
        }
        if (mutating) persistNow()
        return out
    }

    /**
     * Debounce hot-path saves to at most one per [PERSIST_MIN_MS]: saves at once
     * if the last save is old enough, else schedules one on the MLS thread.
     * [flush] and mutating commands write synchronously through [persistNow].
     */
    private fun persistSoon() {
        dirty = true
        // Example: a save 400 ms ago gives left = 1000 - 400 = 600, so the save is scheduled in
        // 600 ms. After reset() lastPersistAt is 0, so left is negative and the next call saves at
        // once.
        val left = PERSIST_MIN_MS - (System.currentTimeMillis() - lastPersistAt)
        if (left <= 0L) {
            persistNow()
            return
        }
        // Only one timer is pending at a time. Later calls within the window just leave dirty set
        // and rely on that timer.
        if (!persistScheduled.compareAndSet(false, true)) return
        val generation = gen
        persistTimer.schedule(
            {
                // The flag is cleared before the save is queued, so a call arriving in between can
                // schedule another timer.
                persistScheduled.set(false)
                // Errors are swallowed because this task has no caller to receive them.
                exec.execute { if (generation == gen) runCatching { persistNow() } }
            },
            left,
            TimeUnit.MILLISECONDS,
        )
    }

    /** Export the native engine state, write it to the vault and zero the byte buffer. */
    private fun persistNow() {
        // Before open() there is no vault and nothing is saved.
        val v = vault ?: return
        // dirty and lastPersistAt are updated before the export runs, so they are set even if the
        // save throws.
        dirty = false
        lastPersistAt = System.currentTimeMillis()
        val res = JSONObject(MlsNative.handle(handle(), "{\"cmd\":\"save\"}"))
        if (res.has("error")) {
            // A save error always carries "save" as its detail.
            throw MlsException(res.optString("error"), "save")
        }
        val state = Base64.getDecoder().decode(res.getString("state"))
        lastStateBytes = state.size
        if (state.size > STATE_WARN_BYTES) Log.w("Mls", "MLS state ${state.size}B > warn")
        try {
            v.write(STATE, state)
        } finally {
            // The buffer is zeroed even when the write throws.
            state.fill(0)
        }
    }

    // --- coroutine bridge: every native call runs on the MLS dispatcher. ---

    private suspend fun <T> runOnDispatcher(block: () -> T): T = withContext(dispatcher) { block() }

    /** Save pending debounced state, if any. */
    suspend fun flush() = runOnDispatcher { if (dirty) persistNow() }

    /** Restore engine state from the vault and derive [identity]/[cred]; false = none saved. */
    suspend fun open(ctx: Context): Boolean = runOnDispatcher {
        vault = StateVault.get(ctx)
        // If an identity is already loaded, the vault reference is refreshed but the state is not
        // loaded again.
        if (identity.isNotEmpty()) return@runOnDispatcher true
        // With no saved blob the engine is left as it is.
        val state = vault!!.read(STATE) ?: return@runOnDispatcher false
        // Record loaded size for diagnostics.
        lastStateBytes = state.size
        val load = JSONObject()
            .put("cmd", "load")
            .put("state", Base64.getEncoder().encodeToString(state))
        // Zeroing happens after encoding, but the Base64 string copy stays in memory.
        state.fill(0)
        // The load is not treated as mutating, so the state is not written straight back.
        val loaded = raw(load, false)
        identity = loaded.optString("identity")
        cred = loaded.optString("cred")
        identity.isNotEmpty()
    }

    suspend fun version(): JSONObject = runOnDispatcher { raw(JSONObject().put("cmd", "version"), false) }

    /** Generate and persist a fresh identity. */
    suspend fun init(number: String, device: String): Pair<String, String> = runOnDispatcher {
        val res = raw(
            JSONObject().put("cmd", "init").put("number", number).put("device", device),
            mutating = true,
        )
        identity = res.getString("identity")
        cred = res.getString("cred")
        identity to cred
    }

    suspend fun keyPackages(n: Int): List<String> = runOnDispatcher {
        // The save is skipped per package and done once for the whole batch, including when n = 0.
        val out = List(n) {
            raw(JSONObject().put("cmd", "kp"), mutating = false).getString("kp")
        }
        persistNow()
        out
    }

    /** Create a group with the peer; returns the group and the Welcome for the peer. */
    suspend fun create(peerKp: String, peerIdentity: String, peerCred: String): Created =
        runOnDispatcher {
            val res = raw(
                JSONObject()
                    .put("cmd", "create")
                    .put("peer_kp", peerKp)
                    .put("peer_identity", peerIdentity)
                    .put("peer_cred", peerCred),
                mutating = true,
            )
            Created(
                res.getString("group"),
                res.getString("welcome"),
                res.optLong("epoch"),
            )
        }

    suspend fun join(welcome: String, peerIdentity: String, peerCred: String): String =
        runOnDispatcher {
            val res = raw(
                JSONObject()
                    .put("cmd", "join")
                    .put("welcome", welcome)
                    .put("peer_identity", peerIdentity)
                    .put("peer_cred", peerCred),
                mutating = true,
            )
            res.getString("group")
        }

    suspend fun enc(group: String, text: String): String = runOnDispatcher {
        val res = raw(
            JSONObject().put("cmd", "enc").put("group", group).put("text", text),
            mutating = false,
        )
        // The save is debounced because enc and dec are the hot path, and it runs only after the
        // engine succeeds.
        persistSoon()
        res.getString("msg")
    }

    suspend fun dec(group: String, msg: String): Decrypted = runOnDispatcher {
        val res = raw(
            JSONObject().put("cmd", "dec").put("group", group).put("msg", msg),
            mutating = false,
        )
        persistSoon()
        Decrypted(res.optString("kind"), if (res.has("text")) res.getString("text") else null, res.optLong("epoch"))
    }

    suspend fun update(group: String): Commit = runOnDispatcher {
        val res = raw(JSONObject().put("cmd", "update").put("group", group), mutating = true)
        Commit(res.getString("commit"), res.optLong("epoch"))
    }

    suspend fun remove(group: String): Commit = runOnDispatcher {
        val res = raw(JSONObject().put("cmd", "remove").put("group", group), mutating = true)
        Commit(res.getString("commit"), res.optLong("epoch"))
    }

    suspend fun epoch(group: String): Epoch = runOnDispatcher {
        val res = raw(JSONObject().put("cmd", "epoch").put("group", group), mutating = false)
        val arr = res.optJSONArray("members")
        Epoch(
            res.optLong("epoch"),
            res.optBoolean("active", true),
            if (arr == null) emptyList() else (0 until arr.length()).map { arr.getString(it) },
        )
    }

    /** Wipe persisted state and free the native engine; the next command starts a fresh one. */
    suspend fun reset() = runOnDispatcher {
        // Invalidate queued timers before freeing the native handle. If the timer
        // task starts later, its MLS-thread gen check sees the mismatch and returns.
        gen += 1
        dirty = false
        // This makes the next debounced save run immediately.
        lastPersistAt = 0L
        val handle = nativeHandle
        if (handle != 0L) {
            MlsNative.freeHandle(handle)
            // With the handle at 0, the next command creates a fresh engine through handle().
            nativeHandle = 0
        }
        identity = ""
        cred = ""
        // If open() never ran there is no vault, and no stored state is deleted.
        vault?.delete(STATE)
    }
}
