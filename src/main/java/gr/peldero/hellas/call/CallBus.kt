package gr.peldero.hellas.call

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

/** Κοινή κατάσταση κλήσης μεταξύ δικτύου και UI. */
object CallBus {
  const val MAX_LEGS = 3
  data class Incoming(
      val cid: String,
      val number: String,
      val device: String,
      val video: Boolean,
      val autoAnswer: Boolean = false, // αυτόματη απάντηση
  )

  /**
   * Volatile, so a write on one thread is seen by reads on other threads without locking.
   */
  @Volatile var foreground = false

  val incoming = MutableStateFlow<Incoming?>(null)
  val openActive = MutableStateFlow<Incoming?>(null)
  val openChat = MutableStateFlow<String?>(null)
  val inCall = MutableStateFlow(false)
  val adminCall = MutableStateFlow<Pair<String, Boolean>?>(null) // (…, video) ή null
  val waiting = MutableStateFlow<Incoming?>(null)
  /** Συμμετοχή σε συνδιάσκεψη· null εκτός συνεδρίας. */
  val confJoin = MutableStateFlow<Incoming?>(null)
  /** Πλήθος σκελών της κλήσης. */
  val legs = MutableStateFlow(0)
  // (αριθμός → (conf, λήξη ms)) · η καταχώρηση ισχύει 60 s
  private val confExpect = ConcurrentHashMap<String, Pair<String, Long>>()
  /**
   * A second call for the same number replaces the earlier entry and restarts its 60 s window.
   */
  fun expectConf(number: String, conf: String) { confExpect[number] = conf to (System.currentTimeMillis() + 60_000) }

  /** Αφαιρεί την καταχώρηση του αριθμού· true μόνο αν υπήρχε και δεν είχε λήξει. */
  fun takeConf(number: String): Boolean {
    // The entry is removed even when it has expired, so a second take always returns false.
    val entry = confExpect.remove(number) ?: return false
    return entry.second > System.currentTimeMillis()
  }
}
