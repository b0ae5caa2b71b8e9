/*
 * Keeps one 256-bit AES-GCM key under a fixed alias in AndroidKeyStore and uses it to seal and
 * open byte blobs for SaloonCore. When the class is built, the keystore is loaded and ensureKey
 * either inspects the stored key or generates a new one. It tries StrongBox first and falls back
 * to the TEE, and the result is exposed as securityLevel. seal writes the MAGIC prefix, the IV
 * chosen by the cipher and then the ciphertext with its tag. open checks that prefix and splits
 * the blob at the same fixed offsets.
 */
package dev.saloon.proto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/**
 * Custode basato su AndroidKeyStore: StrongBox preferito, fallback TEE;
 * chiave AES-GCM non esportabile, nessuna re-autenticazione utente.
 * I blob sigillati hanno il formato MAGIC + IV + ciphertext.
 */
class KeystoreCustodian : SaloonCore.Custodian {

    private val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * Initializers run in declaration order, so ks is already loaded here, and the key is created
     * or inspected as soon as the custodian is built.
     */
    val securityLevel: SecurityLevel = ensureKey()

    private fun ensureKey(): SecurityLevel {
        if (ks.containsAlias(ALIAS)) {
            val k = (ks.getEntry(ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey
            // An existing key is only reported as TEE or SOFTWARE, because this path reads just
            // isInsideSecureHardware and cannot tell StrongBox apart.
            return if (k != null && isInsideSecureHardware(k)) SecurityLevel.TEE
                   else SecurityLevel.SOFTWARE
        }
        return try {
            genKey(strongBox = true); SecurityLevel.STRONGBOX
        } catch (e: StrongBoxUnavailableException) {
            genKey(strongBox = false); SecurityLevel.TEE
        }
    }

    private fun genKey(strongBox: Boolean) {
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // Nessun prompt di autenticazione utente.
            .setUserAuthenticationRequired(false)
            // La chiave resta usabile anche a dispositivo bloccato.
            .setUnlockedDeviceRequired(false)
            .setIsStrongBoxBacked(strongBox)
            .build()
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec); generateKey() }
    }

    /**
     * Any lookup or cast failure yields false, which ensureKey maps to SOFTWARE.
     */
    private fun isInsideSecureHardware(k: SecretKey): Boolean = runCatching {
        val f = SecretKeyFactory.getInstance(k.algorithm, "AndroidKeyStore")
        val ki = f.getKeySpec(k, KeyInfo::class.java) as KeyInfo
        ki.isInsideSecureHardware
    }.getOrDefault(false)

    private fun key() = (ks.getEntry(ALIAS, null) as KeyStore.SecretKeyEntry).secretKey

    // --- SaloonCore.Custodian ---
    override fun seal(plain: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key())
        val ct = c.doFinal(plain)
        // The IV comes from the provider at init, and open expects it to be GCM_IV_LEN bytes. A
        // 10-byte plain gives 3 + 12 + 10 + 16 tag bytes, so a 41-byte blob.
        return MAGIC + c.iv + ct
    }

    override fun open(blob: ByteArray): ByteArray {
        // The strict comparison rejects a 15-byte blob that has no ciphertext, and a failure
        // throws IllegalArgumentException before any key access.
        require(blob.size > MAGIC.size + GCM_IV_LEN && blob.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            "blob non sigillato da questo custode"
        }
        val iv = blob.copyOfRange(MAGIC.size, MAGIC.size + GCM_IV_LEN)
        val ct = blob.copyOfRange(MAGIC.size + GCM_IV_LEN, blob.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A tag length other than the one used at seal, or altered bytes, makes doFinal throw
        // AEADBadTagException.
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return c.doFinal(ct)
    }

    fun destroy() = ks.deleteEntry(ALIAS)

    enum class SecurityLevel { STRONGBOX, TEE, SOFTWARE }

    companion object {
        private const val ALIAS = "saloon_client_v1"
        private const val GCM_IV_LEN = 12
        private const val GCM_TAG_BITS = 128
        private val MAGIC = byteArrayOf('K'.code.toByte(), 'S'.code.toByte(), '1'.code.toByte())
    }
}
