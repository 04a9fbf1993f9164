package gr.peldero.hellas.p2p

/**
 * Επαλήθευση του `(αριθμός, συσκευή)` απέναντι στον κατάλογο και στο
 * κλειδί που μάθαμε την πρώτη φορά (TOFU).
 */
object PeerVerify {
    /**
     * Η ταυτότητα ανά συσκευή.
     */
    fun identity(number: String, deviceId: String): String = "hellas/1/$number/$deviceId"

    /** [Ok]: όλα ταιριάζουν. [NewTrust]: πρώτη επαφή. [KeyChanged]: το κλειδί άλλαξε από αυτό που μάθαμε. [Reject]: απόρριψη. */
    sealed interface Verdict {
        data object Ok : Verdict
        data object NewTrust : Verdict
        data class KeyChanged(val old: String, val new: String) : Verdict
        data class Reject(val reason: String) : Verdict
    }

    /**
     * Ελέγχει το credential που προσφέρθηκε και το αποθηκευμένο TOFU
     * κλειδί απέναντι στην εγγραφή του καταλόγου για τη συσκευή.
     */
    fun check(deviceId: String, offeredCred: String?, directory: Map<String, String>, tofu: String?): Verdict {
        // Directory first, then the offered credential; the TOFU key is only compared once the
        // credential matches the directory.
        val expectedCred = directory[deviceId] ?: return Verdict.Reject("η συσκευή δεν είναι στον κατάλογο")
        if (offeredCred == null) {
            return Verdict.Reject("χωρίς credential")
        }
        if (offeredCred != expectedCred) {
            return Verdict.Reject("credential ≠ καταλόγου")
        }
        return when {
            tofu == null -> Verdict.NewTrust
            // KeyChanged carries the stored key and the directory one, so the caller can decide
            // whether to replace what it learned.
            tofu != expectedCred -> Verdict.KeyChanged(old = tofu, new = expectedCred)
            else -> Verdict.Ok
        }
    }

    /**
     * Ποια πλευρά υπερισχύει — αυτή με το μικρότερο `device`.
     */
    fun iWin(myDevice: String, peerDevice: String): Boolean = myDevice < peerDevice
}
