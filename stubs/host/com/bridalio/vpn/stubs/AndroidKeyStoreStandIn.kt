// Stand-in for the device's Android Keystore (the "AndroidKeyStore" JCA provider), which Robolectric lacks.
package com.bridalio.vpn.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * KeyStore "AndroidKeyStore" (alias -> secret key, in memory for the JVM's life) and
 * KeyGenerator "AES" taking an android.security.keystore.KeyGenParameterSpec (its keystoreAlias
 * and keySize). Keys are plain SecretKeySpecs, so Cipher comes from the JDK providers.
 */
object AndroidKeyStoreStandIn {
    const val PROVIDER = "AndroidKeyStore"

    /** Adds the provider once per JVM. */
    @Synchronized
    fun install() {
        if (Security.getProvider(PROVIDER) == null) Security.addProvider(KeystoreProvider())
    }

    /** Deletes every key (through the installed provider, whichever class loader installed it). */
    fun clear() {
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        store.aliases().toList().forEach(store::deleteEntry)
    }

    private class Entry(val key: SecretKey, val created: Date)

    private class KeystoreProvider : Provider(PROVIDER, "1.0", "Stand-in for the Android Keystore") {
        private val secrets = ConcurrentHashMap<String, Entry>()

        init {
            putService(Spi(this, "KeyStore", PROVIDER) { Store(secrets) })
            putService(Spi(this, "KeyGenerator", "AES") { AesGenerator(secrets) })
        }

        private class Spi(provider: Provider, type: String, algorithm: String, val make: () -> Any) :
            Provider.Service(provider, type, algorithm, make.javaClass.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = make()
        }
    }

    private class Store(private val keys: MutableMap<String, Entry>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException("in memory only")
        /**
         * The key returned is a plain SecretKeySpec whose getEncoded gives the raw bytes, unlike
         * the Android Keystore, whose keys cannot be exported and give null there.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = Entry(key as? SecretKey ?: throw KeyStoreException("only secret keys"), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("not supported")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    private class AesGenerator(private val keys: MutableMap<String, Entry>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Read by name, so a KeyGenParameterSpec from another class loader (another sandbox) works too.
            val type = params?.javaClass
            if (type?.name != "android.security.keystore.KeyGenParameterSpec") {
                throw InvalidAlgorithmParameterException("expected KeyGenParameterSpec, got ${type?.name}")
            }
            // Only the alias and key size are read. Purposes, block modes, paddings and
            // authentication rules in the spec are ignored, so any JDK Cipher use of the key
            // works, whereas the Android Keystore refuses uses the spec did not authorise.
            val alias = type.getMethod("getKeystoreAlias").invoke(params) as String
            val size = (type.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
            if (size !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("AES key size $size")
            this.alias = alias
            this.size = size
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val alias = alias ?: throw IllegalStateException("not initialized")
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            keys[alias] = Entry(key, Date())
            return key
        }
    }
}
