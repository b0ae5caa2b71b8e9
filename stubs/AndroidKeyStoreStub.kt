// Stand-in for the device's AndroidKeyStore, absent under Robolectric: keys live in memory, and no StrongBox.
package dev.saloon.proto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import android.security.keystore2.AndroidKeyStoreKeyGeneratorSpi
import android.security.keystore2.AndroidKeyStoreSpi
import java.security.KeyStore
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub : Provider("AndroidKeyStore", "1", "stand-in") {
    private val saved = HashMap<String, SecretKey>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    fun register() = Security.addProvider(this)

    class Store : AndroidKeyStoreSpi() {
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineContainsAlias(alias: String) = alias in saved
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?) = saved[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineDeleteEntry(alias: String) { saved.remove(alias) }
    }

    class Generator : AndroidKeyStoreKeyGeneratorSpi.AES() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            // Asking for StrongBox always throws here, whereas the real AndroidKeyStore uses
            // StrongBox on devices that have it.
            if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException()
        }
        /**
         * Other spec limits, such as key purposes, are ignored here, unlike on Android.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes), "AES").also { saved[spec.keystoreAlias] = it }
    }
}
