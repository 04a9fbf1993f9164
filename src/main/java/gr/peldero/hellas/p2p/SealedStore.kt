/*
 * Contract for storing named byte arrays in encrypted form: write takes plaintext, read returns
 * plaintext or null, delete removes an entry. The @Throws lists expose checked exceptions to Java
 * callers, covering I/O and cipher setup or decryption failures for read and a missing file or
 * failed sync for write.
 */
package gr.peldero.hellas.p2p

import java.io.FileNotFoundException
import java.io.IOException
import java.io.SyncFailedException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Κρυπτογραφημένη αποθήκευση ονομασμένων δεδομένων.
 */
interface SealedStore {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun read(name: String): ByteArray?

    @Throws(FileNotFoundException::class, SyncFailedException::class)
    fun write(name: String, plain: ByteArray)

    fun delete(name: String)
}
