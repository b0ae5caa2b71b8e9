// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider with only what
// KeystoreCustodian calls. Keys are kept in memory for the whole process and handed out as plain
// AES saved, so the JVM's own AES/GCM does the sealing. This host has no StrongBox.
package dev.saloon.proto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub : Provider("AndroidKeyStore", "1", "AndroidKeyStore stand-in") {
    private val saved = HashMap<String, SecretKey>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    fun register() { if (Security.getProvider(name) == null) Security.addProvider(this) }

    private fun no(): Nothing = throw UnsupportedOperationException()

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in saved
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?) = saved[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineDeleteEntry(alias: String) { saved.remove(alias) }
        override fun engineGetKey(alias: String, password: CharArray?) = no()
        override fun engineGetCertificateChain(alias: String) = no()
        override fun engineGetCertificate(alias: String) = no()
        override fun engineGetCreationDate(alias: String) = no()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineAliases() = no()
        override fun engineSize() = no()
        override fun engineIsKeyEntry(alias: String) = no()
        override fun engineIsCertificateEntry(alias: String) = no()
        override fun engineGetCertificateAlias(cert: Certificate) = no()
        override fun engineStore(stream: OutputStream, password: CharArray?) = no()
    }

    class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(random: SecureRandom?) = no()
        override fun engineInit(size: Int, random: SecureRandom?) = no()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes), "AES").also { saved[spec.keystoreAlias] = it }
    }
}
