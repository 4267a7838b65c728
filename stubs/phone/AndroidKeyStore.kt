// Stand-in for the phone's AndroidKeyStore (a device part the JVM lacks): a JCA provider named
// "AndroidKeyStore" that keeps EC P-256 sign keys and AES keys in memory for this process, made from a
// KeyGenParameterSpec. It behaves as a phone without StrongBox: a StrongBox-backed spec is refused.
package dev.mai.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** Only the public key travels with a key pair entry, as a device's attestation certificate would carry it. */
    class Cert(private val key: PublicKey) : Certificate("stand-in") {
        /**
         * Gives the public key's own encoding, where a device's X.509 certificate gives the
         * certificate's DER encoding.
         */
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts every key without checking, unlike a real certificate's verify, which throws
         * when the signature does not match.
         */
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "stand-in certificate for $key"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            (keys[alias] as? KeyPair)?.private ?: keys[alias] as? SecretKey
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = (keys[alias] as? KeyPair)?.let { Cert(it.public) }
        /**
         * Always the current time, where the device's key store gives the time the entry was made.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        // A device's key store hands out its entries without a password.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = when (val k = keys[alias]) {
            is KeyPair -> KeyStore.PrivateKeyEntry(k.private, arrayOf(Cert(k.public)))
            is SecretKey -> KeyStore.SecretKeyEntry(k)
            else -> null
        }
        /**
         * Refuses imported keys, where the device's AndroidKeyStore accepts them through setEntry
         * with a KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        private fun unsupported(): Nothing = throw UnsupportedOperationException("keys are only made inside the key store")
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("give a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException("this phone has no StrongBox")
            val g = KeyPairGenerator.getInstance("EC")
            g.initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            return g.generateKeyPair().also { keys[s.keystoreAlias] = it }
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("give a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("give a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialized")
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException("this phone has no StrongBox")
            val bytes = ByteArray(maxOf(s.keySize, 128) / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = it }
        }
    }

    companion object {
        /** alias → KeyPair or SecretKey, for the life of the process. */
        private val keys: MutableMap<String, Any> = Collections.synchronizedMap(LinkedHashMap())

        /** Registers the provider once per JVM. */
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        }
    }
}
