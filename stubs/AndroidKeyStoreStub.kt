// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a provider with only what KeystoreCustodian
// calls. Keys stay in memory for the whole process and are plain AES keys; this host has no StrongBox.
package dev.saloon.proto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub : Provider("AndroidKeyStore", "1", "stand-in") {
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
        override fun engineGetKey(a: String, p: CharArray?) = no()
        override fun engineGetCertificateChain(a: String) = no()
        override fun engineGetCertificate(a: String) = no()
        override fun engineGetCreationDate(a: String) = no()
        override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<Certificate>?) = no()
        override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<Certificate>?) = no()
        override fun engineSetCertificateEntry(a: String, c: Certificate) = no()
        override fun engineAliases() = no()
        override fun engineSize() = no()
        override fun engineIsKeyEntry(a: String) = no()
        override fun engineIsCertificateEntry(a: String) = no()
        override fun engineGetCertificateAlias(c: Certificate) = no()
        override fun engineStore(o: OutputStream, p: CharArray?) = no()
    }

    class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(r: SecureRandom?) = no()
        override fun engineInit(size: Int, r: SecureRandom?) = no()
        override fun engineInit(params: AlgorithmParameterSpec, r: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes), "AES").also { saved[spec.keystoreAlias] = it }
    }
}
