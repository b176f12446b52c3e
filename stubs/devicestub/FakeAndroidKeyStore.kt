/*
 * Registers a JCA provider named AndroidKeyStore whose key store and AES and HmacSHA256 key
 * generators share one in-memory alias map, so a key generated under a KeyGenParameterSpec alias
 * is later returned by getKey.
 */
package devicestub

import android.security.keystore.KeyGenParameterSpec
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
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Device stand-in for the Android keystore, installed by the tests and the start command.
 * Robolectric has no "AndroidKeyStore" JCA provider, so MasterKey.Builder(...).build() fails with
 * KeyStoreException: AndroidKeyStore not found. This installs a minimal in-memory stand-in:
 * KeyStore "AndroidKeyStore" (secret keys only) + KeyGenerator "AES" that honours
 * KeyGenParameterSpec's alias and key size. Tink then does AES-GCM with the stored key in software.
 */
object FakeAndroidKeyStore {
    const val NAME = "AndroidKeyStore"
    val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(LinkedHashMap())

    fun install() {
        Security.removeProvider(NAME) // a provider from an earlier Robolectric sandbox may be registered
        keys.clear()
        Security.addProvider(FakeProvider())
    }

    class FakeProvider : Provider(NAME, "1.0", "fake AndroidKeyStore for JVM tests") {
        init {
            put("KeyStore.$NAME", FakeKeyStoreSpi::class.java.name)
            put("KeyGenerator.AES", FakeAesKeyGeneratorSpi::class.java.name)
            put("KeyGenerator.HmacSHA256", FakeHmacKeyGeneratorSpi::class.java.name)
        }
    }

    class FakeKeyStoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Reports the time of the call, not when the key was stored, unlike the Android keystore.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Nothing is persisted; keys live only in the map until the next install clears it.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    abstract class SpecKeyGeneratorSpi(private val jdkAlgorithm: String, private val defaultBits: Int) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = defaultBits
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }
        override fun engineGenerateKey(): SecretKey {
            val kg = KeyGenerator.getInstance(jdkAlgorithm)
            kg.init(bits)
            val key = kg.generateKey()
            alias?.let { keys[it] = key }
            return key
        }
    }
    class FakeAesKeyGeneratorSpi : SpecKeyGeneratorSpi("AES", 256)
    class FakeHmacKeyGeneratorSpi : SpecKeyGeneratorSpi("HmacSHA256", 256)
}
