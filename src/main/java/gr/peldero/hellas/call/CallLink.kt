package gr.peldero.hellas.call

import gr.peldero.hellas.net.Turn
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

/** Συμβόλαιο ενός καναλιού κλήσης. */
interface CallLink {
  /** Σήματα εισερχόμενα από τον απομακρυσμένο. */
  val signals: Flow<JSONObject>
  /** Αποστολή σήματος προς τον απομακρυσμένο. */
  fun send(message: JSONObject)
  /** Ρυθμίσεις TURN για την κλήση. */
  suspend fun turn(): Turn?
  /** Αναγνωριστικό κλήσης. */
  val cid: String
}
