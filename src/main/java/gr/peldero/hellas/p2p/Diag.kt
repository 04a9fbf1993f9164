/*
 * Sends info log lines under one fixed tag, only while enabled is true.
 */
package gr.peldero.hellas.p2p

import android.util.Log

object Diag {
    @Volatile var enabled = true
    const val TAG = "HDIAG"
    private val start = System.currentTimeMillis()
    fun i(msg: String) { if (!enabled) return; Log.i(TAG, msg) }
}
