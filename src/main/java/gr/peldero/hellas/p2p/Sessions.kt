package gr.peldero.hellas.p2p

import gr.peldero.hellas.crypto.MlsException
import gr.peldero.hellas.net.Claimed
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps one MLS group per peer device, pins each peer device's credential on first use (TOFU) and
 * persists groups, pins and pending key changes in the sealed store.
 */
class Sessions(
    private val vault: SealedStore,
    private val keyDirectory: KeyDirectory,
    private val mls: GroupOps,
) {
    /**
     * Keys are "number/device", and verdict() and acceptKeyChange() match on the "number/" prefix.
     */
    private val tofu = HashMap<String, String>()            // "number/device" -> trusted credential
    private val _keyChanged = MutableStateFlow<Map<String, String>>(emptyMap()) // number -> label
    val keyChanged: StateFlow<Map<String, String>> = _keyChanged
    // Numbers that gained a newly trusted device while another device was already pinned, until acknowledged.
    private val _newDevice = MutableStateFlow<Set<String>>(emptySet())
    val newDevice: StateFlow<Set<String>> = _newDevice
    private val pendingNewKeys = HashMap<String, String>()  // "number/device" -> announced credential awaiting acceptKeyChange()
    // Devices revoked since the last takeRevoked(); not persisted.
    private val revoked = ArrayList<String>()

    data class Group(
        val peerDevice: String,
        val peerNumber: String,
        val group: String,                  // MLS group handle
        val mine: Boolean,                  // true when we created the group, false when we joined it
        var welcome: String?,               // retained until delivered
        var count: Int = 0,                 // messages counted since the last rotation
        val createdAt: Long = System.currentTimeMillis(),
        var epoch: Long = 0,                // current MLS epoch: parity decides which side rotates
        var rotatedAt: Long = System.currentTimeMillis(),
        var commit: String? = null,         // rotation commit awaiting delivery
    )

    /**
     * Keyed by peer device id: at most one group per peer device.
     */
    private val groups = HashMap<String, Group>()
    /**
     * Serialises ensure, onWelcome, rotate and revoke.
     */
    private val lock = Mutex()

    /**
     * A failed save is ignored; the in-memory flag is still cleared.
     */
    fun ackNewDevice(number: String) { _newDevice.value = _newDevice.value - number; runCatching { save() } }

    companion object {
        private const val FILE = "groups_v1"
        // Rotate after this many messages or this much time since the last rotation, whichever comes first.
        const val ROTATE_MESSAGES = 50
        /**
         * 7 days in ms: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
         */
        const val ROTATE_WINDOW_MS = 7L * 24 * 60 * 60 * 1000
    }

    fun load() {
        // A missing or unreadable file leaves state empty. Malformed JSON still throws from
        // JSONObject.
        val s = runCatching { vault.read(FILE)?.let { String(it, Charsets.UTF_8) } }.getOrNull() ?: return
        val o = JSONObject(s)
        o.optJSONObject("g")?.let { g ->
            g.keys().forEach { dev ->
                val j = g.getJSONObject(dev)
                groups[dev] = Group(
                    peerDevice = dev,
                    peerNumber = j.getString("n"),
                    group = j.getString("grp"),
                    mine = j.getBoolean("mine"),
                    welcome = j.optString("w").let { if (j.isNull("w") || it.isEmpty()) null else it },
                    count = j.optInt("c"),
                    createdAt = j.optLong("t"),
                    epoch = j.optLong("e", 0),
                    rotatedAt = j.optLong("r", j.optLong("t")),                 // missing: age from creation
                    commit = j.optString("cm").let { if (j.isNull("cm") || it.isEmpty() || it == "null") null else it },
                )
            }
        }
        o.optJSONObject("tofu")?.let { t -> t.keys().forEach { k -> tofu[k] = t.getString(k) } }
        o.optJSONArray("nd")?.let { arr ->
            val s = HashSet<String>(); for (i in 0 until arr.length()) s.add(arr.optString(i)); _newDevice.value = s
        }
        o.optJSONObject("kc")?.let { kc -> kc.keys().forEach { k -> pendingNewKeys[k] = kc.getString(k) } }
        // A restored pending key change re-raises the key-changed flag for its number.
        val pk = LinkedHashMap<String, String>()
        // Only the number is flagged; the device part of the key is dropped.
        pendingNewKeys.keys.forEach { k -> pk[k.substringBefore('/')] = "Το κλειδί ασφαλείας άλλαξε" }
        _keyChanged.value = pk
    }

    private fun save() {
        val o = JSONObject()
        for ((d, g) in synchronized(groups) { groups.toList() }) {
            o.put(d, JSONObject().put("n", g.peerNumber).put("grp", g.group).put("mine", g.mine)
                .put("w", g.welcome ?: JSONObject.NULL).put("c", g.count).put("t", g.createdAt)
                .put("e", g.epoch).put("r", g.rotatedAt)
                .put("cm", g.commit ?: JSONObject.NULL))
        }
        // The current pins, pending key changes and newDevice flags are written alongside the
        // groups in one record.
        val root = JSONObject().put("g", o).put("tofu", JSONObject(tofu)).put("kc", JSONObject(pendingNewKeys)).put("nd",
            JSONArray(_newDevice.value.toList()))
        vault.write(FILE, root.toString().toByteArray(Charsets.UTF_8))
    }

    fun groupFor(peerDevice: String): Group? = synchronized(groups) { groups[peerDevice] }
    fun devicesOf(number: String): List<String> =
        synchronized(groups) { groups.values.filter { it.peerNumber == number }.map { it.peerDevice } }
    fun peerNumberOf(device: String): String? = groupFor(device)?.peerNumber
    /** First-seen (TOFU) credential for a (number, deviceId). */
    fun trustedCred(number: String, device: String): String? = tofu["$number/$device"]
    fun pendingWelcomes(): List<Group> = synchronized(groups) { groups.values.filter { it.welcome != null } }
    fun isBlocked(number: String): Boolean = _keyChanged.value.containsKey(number)  // any device's key changed
    fun devices(): List<String> = synchronized(groups) { groups.keys.toList() }

    /** Devices revoked since the last call; the list is cleared. */
    fun takeRevoked(): List<String> = synchronized(revoked) {
        // The snapshot and the clear happen under one lock, so no revocation is lost between them.
        val out = revoked.toList(); revoked.clear(); out
    }

    /**
     * Verify one (number, device). A newly trusted credential is pinned; a changed one is parked
     * until [acceptKeyChange] and flags the number in [keyChanged].
     */
    private fun verdict(number: String, dev: String, offered: String?, dir: Map<String, String>): PeerVerify.Verdict {
        val verdict = PeerVerify.check(dev, offered, dir, tofu["$number/$dev"])
        when (verdict) {
            is PeerVerify.Verdict.NewTrust -> {
                // This check runs before the new pin is written, so only a second or later device
                // of the number raises newDevice. The first device ever seen is pinned silently.
                if (tofu.keys.any { it.startsWith("$number/") }) _newDevice.value = _newDevice.value + number
                tofu["$number/$dev"] = dir.getValue(dev)                // first credential for this device: TOFU
            }
            is PeerVerify.Verdict.KeyChanged -> {
                pendingNewKeys["$number/$dev"] = verdict.new
                _keyChanged.value = _keyChanged.value + (number to "Το κλειδί ασφαλείας άλλαξε")
            }
            else -> Unit
        }
        return verdict
    }

    /**
     * Ensure groups with every claimable peer device of [number]. Claims only when no group exists
     * yet or the cached listing shows an ungrouped device; grouped devices missing from the new
     * listing are revoked, and each device's credential is verified before its group is created.
     */
    suspend fun ensure(number: String, myNumber: String, myDevice: String): List<Group> = lock.withLock {
        val have = synchronized(groups) { groups.values.filter { it.peerNumber == number }.map { it.peerDevice }.toSet() }
        val cached = keyDirectory.cachedClaim(number)
        // An ungrouped device with a key package in the cached listing needs a new claim.
        val cachedHasNewDevice = cached?.any { c ->
            c.deviceId != myDevice && c.keyPackage != null && groupFor(c.deviceId) == null
        } == true
        // When groups already exist and the cached listing holds no ungrouped device with a key
        // package, no claim is made.
        if (have.isNotEmpty() && cached != null && !cachedHasNewDevice) return emptyList()   // nothing new to group
        // While a key change waits for acceptance, a claim would only park the same key again and use up
        // one of the claims a minute that the server allows, which the accept's route needs.
        if (isBlocked(number)) return emptyList()
        val entries = try {
            // With no group yet, the claim bypasses the cache.
            if (have.isEmpty()) keyDirectory.claimFresh(number) else keyDirectory.claim(number)
        } catch (e: Exception) { emptyList() }
        // An empty result also covers a thrown claim, so nothing is revoked or created.
        if (entries.isEmpty()) { save(); return emptyList() }   // a failed or empty claim creates nothing
        // Revoke grouped devices the listing no longer carries.
        val listed = entries.map { it.deviceId }.toSet()
        // Revocation runs before creation, so a device missing from this listing loses its group
        // before any new group is made.
        synchronized(groups) {
            groups.values.filter { it.peerNumber == number && it.peerDevice !in listed }.map { it.peerDevice }
        }.forEach { revokeLocked(it) }
        val dir = entries.filter { it.credentialPub.isNotEmpty() }.associate { it.deviceId to it.credentialPub }
        val created = ArrayList<Group>()
        for (c in entries) {
            val old = groupFor(c.deviceId)
            if (old != null && old.peerNumber != number) {
                // Device id now bound to another number: forget the old group.
                synchronized(groups) { groups.remove(c.deviceId) }
            }
            // This lookup is repeated because the group may have been removed just above.
            if (c.deviceId == myDevice || groupFor(c.deviceId) != null) continue
            val kp = c.keyPackage ?: continue                       // no published keypackage → nothing to group with
            // Only a verified or newly trusted credential gets a group.
            if (c.credentialPub.isEmpty() || dir[c.deviceId] == null) continue
            // Calling verdict() also pins a new credential or parks a changed one. Anything other
            // than Ok or NewTrust gets no group.
            if (verdict(number, c.deviceId, c.credentialPub, dir).let { it !is PeerVerify.Verdict.Ok && it !is PeerVerify.Verdict.NewTrust }) continue
            val (grp, w) = try {
                val identity = PeerVerify.identity(number, c.deviceId)
                val cred = dir.getValue(c.deviceId)                  // the pinned credential
                mls.create(kp, identity, cred)
            } catch (e: MlsException) { continue }
            // When the epoch cannot be read, the group starts at epoch 0, a creator turn.
            val ep = mlsEpochOrZero(grp)
            val g = Group(peerDevice = c.deviceId, peerNumber = number, group = grp, mine = true, welcome = w, epoch = ep)
            // A failed mls.create() skips the device above, so no group entry exists without an
            // MLS group.
            synchronized(groups) { groups[c.deviceId] = g }          // live only after a creation that succeeded
            created.add(g)
        }
        save()
        created
    }

    /**
     * Join the group a peer device created for us from its welcome. A repeated welcome returns the
     * existing group; when we already have a group with that device, [PeerVerify.iWin] decides
     * whether ours stays. The sender's credential must verify against its listing first.
     */
    suspend fun onWelcome(
        fromNumber: String, fromDevice: String, grp: String, w: String, myDevice: String,
    ): Group? = lock.withLock {
        var existing = groupFor(fromDevice)
        if (existing != null && existing.peerNumber != fromNumber) {
            // Device id now bound to another number: forget the old group.
            synchronized(groups) { groups.remove(fromDevice); existing = null }
        }
        if (existing?.group == grp) return@withLock existing        // duplicate delivery: idempotent
        // Both sides may have created a group with each other. When iWin() says our device wins,
        // we keep our group and ignore this welcome.
        if (existing != null && PeerVerify.iWin(myDevice, fromDevice)) return@withLock null
        // Cached listing first; a fresh claim only when the sender is not in it.
        val cached = cachedDir(fromNumber)
        // Map plus keeps the right-hand value, so a freshly claimed credential overrides the
        // cached one for the same device.
        val dir = if (cached[fromDevice] != null) cached else cached + cachedDir(fromNumber, fresh = true)
        // The listed credential is offered, so the verdict rests only on the listing and the existing
        // pin.
        val verdict = verdict(fromNumber, fromDevice, dir[fromDevice], dir)
        if (verdict !is PeerVerify.Verdict.Ok && verdict !is PeerVerify.Verdict.NewTrust) {
            Diag.i("welcome reject reason=$verdict dev=${fromDevice.take(8)} inDir=${dir.containsKey(fromDevice)}")
            save(); return@withLock null
        }
        val grpId = try {
            val identity = PeerVerify.identity(fromNumber, fromDevice)
            val key = dir.getValue(fromDevice)                      // the pinned credential
            mls.join(w, identity, key)
        } catch (e: MlsException) {
            Diag.i("welcome join FAIL code=${e.code} dev=${fromDevice.take(8)}")
            // Verification may already have pinned a new credential in memory, but it is not saved
            // on this path.
            return@withLock null                                    // a refused join persists nothing
        }
        val epoch = mlsEpochOrZero(grpId)
        val g = Group(peerDevice = fromDevice, peerNumber = fromNumber, group = grpId, mine = false, welcome = null, epoch = epoch)
        synchronized(groups) { groups[fromDevice] = g }             // live only after the join succeeded
        save()
        g
    }

    /** Device id → credential for [number] from the cached listing, plus a fresh claim when [fresh]. */
    private suspend fun cachedDir(number: String, fresh: Boolean = false): Map<String, String> {
        val entries = ArrayList<Claimed>()
        keyDirectory.cachedClaim(number)?.let { entries.addAll(it) }
        // A failed fresh claim leaves only the cached entries.
        if (fresh) runCatching { keyDirectory.claimFresh(number) }.getOrNull()?.let { entries.addAll(it) }
        return entries.filter { it.deviceId.isNotEmpty() && it.credentialPub.isNotEmpty() }
            .associate { it.deviceId to it.credentialPub }
    }

    /** Clear the retained welcome once delivered. */
    fun welcomeDelivered(peerDevice: String) {
        val g = groupFor(peerDevice) ?: return
        if (g.welcome != null) {
            g.welcome = null
            runCatching { save() }          // non-fatal
        }
    }

    /** Count one message sent under the current epoch. */
    fun countMessage(peerDevice: String) { groupFor(peerDevice)?.let { it.count += 1 } }

    /** Drop the group with one peer device and persist. */
    fun drop(peerDevice: String) { synchronized(groups) { groups.remove(peerDevice) }; runCatching { save() } }

    /**
     * Due when [ROTATE_MESSAGES] messages went out since the last rotation or it is
     * [ROTATE_WINDOW_MS] old -- see [iRotateNow] for which side acts.
     */
    fun rotationDue(peerDevice: String, now: Long = System.currentTimeMillis()): Boolean {
        val g = groupFor(peerDevice) ?: return false
        // Example: count 50, or rotatedAt 604,800,000 ms (7 days) ago, is due. Either condition
        // alone is enough.
        return g.count >= ROTATE_MESSAGES || now - g.rotatedAt >= ROTATE_WINDOW_MS
    }

    /**
     * Whether this side rotates now: the creator on even epochs, the joiner on odd ones. A parked
     * commit blocks a new rotation.
     */
    fun iRotateNow(peerDevice: String): Boolean {
        val g = groupFor(peerDevice) ?: return false
        if (g.commit != null) return false
        // Parity splits rotation turns: the creator (mine = true) acts on epochs 0, 2, 4 and the
        // joiner on 1, 3, 5, so both sides never commit for the same epoch. Example: epoch 3 with
        // mine = false gives (false == false), true.
        return (g.epoch % 2 == 0L) == g.mine
    }

    /**
     * Create and park a self-update commit, or return the one already parked so the epoch is never
     * advanced twice. Returns null when there is no group or the update fails.
     */
    suspend fun rotate(peerDevice: String, now: Long = System.currentTimeMillis()): String? = lock.withLock {
        val g = groupFor(peerDevice) ?: return@withLock null
        // A second call before delivery returns the same commit rather than making another update.
        g.commit?.let { return@withLock it }                        // idempotent: never advance the epoch twice
        val commit = try { mls.update(g.group) } catch (e: MlsException) { return@withLock null }
        // Reset the rotation trigger together with the advance.
        g.commit = commit.first
        // The epoch comes from the update result, so the next iRotateNow() parity flips to the
        // other side.
        g.epoch = commit.second
        g.count = 0
        g.rotatedAt = now
        save()
        commit.first
    }

    fun pendingCommit(peerDevice: String): String? = groupFor(peerDevice)?.commit

    /** Devices with a parked commit awaiting delivery. */
    fun devicesWithPendingCommit(): List<String> =
        synchronized(groups) { groups.values.filter { it.commit != null }.map { it.peerDevice } }

    /** Discard the parked commit. */
    fun dropPendingCommit(peerDevice: String) {
        val g = groupFor(peerDevice) ?: return
        if (g.commit != null) { g.commit = null; runCatching { save() } }
    }

    /** Clear the parked commit once delivered. */
    fun commitDelivered(peerDevice: String) {
        val g = groupFor(peerDevice) ?: return
        if (g.commit != null) {
            g.commit = null
            runCatching { save() }          // non-fatal
        }
    }

    /**
     * Adopt a positive epoch newer than ours: reset the rotation trigger and clear the parked
     * commit. Returns true when the epoch changed.
     */
    fun noteEpoch(peerDevice: String, epoch: Long, now: Long = System.currentTimeMillis()): Boolean {
        val g = groupFor(peerDevice) ?: return false
        // Non-positive, unchanged or older epochs are ignored, leaving count, rotatedAt and any
        // parked commit as they are.
        if (epoch <= 0 || epoch <= g.epoch) return false
        // A newer epoch supersedes any parked commit, which is why commit is cleared here.
        g.epoch = epoch; g.count = 0; g.rotatedAt = now; g.commit = null
        runCatching { save() }
        return true
    }

    fun epochOf(peerDevice: String): Long = groupFor(peerDevice)?.epoch ?: 0

    /** Remove a peer device from its group and forget the group; true when the removal is confirmed. */
    suspend fun revoke(deviceId: String): Boolean = lock.withLock { revokeLocked(deviceId) }

    /**
     * Callers must already hold lock. Mutex is not reentrant, so calling revoke() from ensure()
     * would suspend forever.
     */
    private suspend fun revokeLocked(deviceId: String): Boolean {
        val g = groupFor(deviceId) ?: return false   // no group: nothing to revoke
        val identity = PeerVerify.identity(g.peerNumber, deviceId)
        // NOT_MEMBER, POLICY and UNKNOWN_GROUP failures still count as removed.
        val cleared = try {
            mls.remove(g.group); true
        } catch (e: MlsException) {
            // These codes are treated as already removed. Any other failure reports the removal as
            // unconfirmed.
            e.code == "NOT_MEMBER" || e.code == "POLICY" || e.code == "UNKNOWN_GROUP"
        }
        // Confirmed only when the identity is no longer listed; an unreadable group counts as confirmed.
        val notListed = try { !mls.epoch(g.group).third.contains(identity) } catch (e: MlsException) { true }
        // The group is forgotten and the device is reported as revoked even when the removal is
        // unconfirmed.
        synchronized(groups) { groups.remove(deviceId) }
        synchronized(revoked) { revoked.add(deviceId) }
        runCatching { save() }
        // Returns true only when the removal succeeded or counted as removed and the identity is
        // no longer listed.
        return cleared && notListed
    }

    private suspend fun mlsEpochOrZero(id: String): Long =
        try { mls.epoch(id).first } catch (e: MlsException) { 0L }

    fun acceptKeyChange(number: String) {
        // Each parked credential for this number replaces its pin, and that device's group is
        // dropped so the next ensure() builds a new group under the accepted credential. The key
        // "number/device" yields the device id after the first '/'.
        pendingNewKeys.keys.filter { it.startsWith("$number/") }.forEach { k -> tofu[k] = pendingNewKeys.remove(k)!!; drop(k.substringAfter('/')) }
        _keyChanged.value = _keyChanged.value - number
        save()
    }

    fun wipe() {
        synchronized(groups) { groups.clear() }
        tofu.clear(); pendingNewKeys.clear(); _keyChanged.value = emptyMap()
        _newDevice.value = emptySet(); synchronized(revoked) { revoked.clear() }
        vault.delete(FILE)
    }
}
