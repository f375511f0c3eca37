// Stand-in for the device's Android Keystore: a JCA provider named "AndroidKeyStore" with a
// KeyStore and an AES KeyGenerator. Generated keys stay in this process's memory under the alias
// of their KeyGenParameterSpec; they are plain AES keys, so the platform's Cipher uses them.
package com.brirobex.privymermaid.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.$NAME", KeyStoreSpiStub::class.java.name)
        put("KeyGenerator.AES", AesKeyGeneratorStub::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /**
         * Keys live only in this map for the life of the JVM, shared by every store instance. The
         * device's Android Keystore instead keeps them in secure storage across app restarts.
         */
        internal val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())
    }
}

class KeyStoreSpiStub : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreProvider.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("Encoded keys are not supported")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("Certificates are not supported")
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = alias in keys
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

class AesKeyGeneratorStub : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("The Android Keystore needs a KeyGenParameterSpec")
    override fun engineInit(keySize: Int, random: SecureRandom?) = engineInit(random)
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "Not initialised" }
        val size = if (spec.keySize > 0) spec.keySize else 256
        // This is a plain SecretKeySpec, so getEncoded returns the raw key bytes. Android Keystore
        // keys do not expose their key material.
        val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
        AndroidKeyStoreProvider.keys[spec.keystoreAlias] = key
        return key
    }
}
