package gr.peldero.hellas.call

import android.media.AudioDeviceInfo

/** Αναγνώριση εξόδου bluetooth με τις τιμές των AudioDeviceInfo.TYPE_BLE_HEADSET=26
 *  (LE Audio) / TYPE_BLUETOOTH_SCO=7 (κλασικό HFP) ως ΣΤΑΘΕΡΕΣ. */
object BtRoute {
  /**
   * Plain numbers that must stay equal to the matching AudioDeviceInfo type values.
   */
  const val BLE_HEADSET = 26 // LE Audio
  const val BLUETOOTH_SCO = 7 // κλασικό HFP

  /** Επιλογή καλύτερου bluetooth routing από λίστα αριθμητικών τύπων
   *  εξόδου της συσκευής, ή null αν καμία δεν είναι bluetooth.
   *  BLE_HEADSET υπερισχύει του SCO. */
  fun pick(types: List<Int>): Int? = when {
    // Checked first, so LE Audio wins when both are present; for example, [7, 26] gives 26.
    BLE_HEADSET in types -> BLE_HEADSET
    BLUETOOTH_SCO in types -> BLUETOOTH_SCO
    else -> null
  }

  fun label(type: Int): String = when (type) {
    BLE_HEADSET -> "LE Audio"
    BLUETOOTH_SCO -> "Bluetooth SCO"
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "ακουστικό"
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "ηχείο"
    else -> "τύπος $type"
  }
}
