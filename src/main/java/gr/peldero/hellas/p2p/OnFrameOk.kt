/*
 * Handles a frame under rxLock, so frames are processed one at a time, and returns true once
 * handling completes.
 */
package gr.peldero.hellas.p2p

import kotlinx.coroutines.sync.withLock

internal suspend fun onFrameOk(ch: HppChannel, text: String, maxBytes: Int): Boolean {
    return Hellas.rxLock.withLock {
        Hellas.onFrameLocked(ch, text, maxBytes)
        true
    }
}
