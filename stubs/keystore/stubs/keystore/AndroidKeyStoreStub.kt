/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric does not have: AES keys made
 * from a KeyGenParameterSpec and kept in memory by alias, a KeyStore view of them, and a real KeyInfo
 * (security level software) from SecretKeyFactory.getKeySpec. Installed in every Robolectric sandbox by
 * [KeyStoreInstaller].
 */
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Gen::class.java.name)
        put("SecretKeyFactory.AES", Factory::class.java.name)
    }

    /**
     * Unlike a key from Android's keystore, whose getEncoded gives null, this key hands out its
     * raw bytes.
     */
    class StubKey(val alias: String, bytes: ByteArray, val purposes: Int) : SecretKeySpec(bytes, "AES")

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = StubKey(alias, key.encoded, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            // The protection parameter is ignored, and an imported key always gets encrypt and
            // decrypt purposes. Android's keystore takes the purposes from the KeyProtection
            // given.
            engineSetKeyEntry(alias, (entry as KeyStore.SecretKeyEntry).secretKey, null, null)
        }
    }

    class Gen : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val bits = if (s.keySize > 0) s.keySize else 256
            val k = StubKey(s.keystoreAlias, ByteArray(bits / 8).also { random.nextBytes(it) }, s.purposes)
            keys[s.keystoreAlias] = k
            return k
        }
    }

    class Factory : SecretKeyFactorySpi() {
        override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: SecretKey?): SecretKey = throw UnsupportedOperationException()
        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>?): KeySpec {
            val k = key as StubKey
            // Block modes, paddings, digests and user authentication always read as none, and the
            // security level as software, whatever the spec asked. Android reports what the key
            // was made with and the hardware that holds it.
            return KeyInfo(
                k.alias, false, KeyProperties.ORIGIN_GENERATED, k.encoded.size * 8, null, null, null, k.purposes,
                emptyArray(), emptyArray(), emptyArray(), emptyArray(), false, 0, 0, false, false, false, false, false,
                false, KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT,
            )
        }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, StubKey>()
    }
}

/** Puts the stand-in provider into each Robolectric sandbox before its test runs. */
class KeyStoreInstaller : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStub())
    }
}
