package dev.saloon.proto

/** JNI bridge to the native saloon_core library. Native code never holds the device key itself: it
 *  asks the [Custodian] callback to seal and open its data. */
object SaloonCore {
    /**
     * Runs on first access to SaloonCore, so the library is loaded before any external function
     * can be called.
     */
    init { System.loadLibrary("saloon_core") }

    /** Seals and opens blobs on behalf of the native core. */
    interface Custodian {
        @Throws(java.security.InvalidKeyException::class, java.security.KeyStoreException::class, java.security.NoSuchAlgorithmException::class, java.security.UnrecoverableEntryException::class, javax.crypto.BadPaddingException::class, javax.crypto.IllegalBlockSizeException::class, javax.crypto.NoSuchPaddingException::class) fun seal(plain: ByteArray): ByteArray
        @Throws(java.security.InvalidAlgorithmParameterException::class, java.security.InvalidKeyException::class, java.security.KeyStoreException::class, java.security.NoSuchAlgorithmException::class, java.security.UnrecoverableEntryException::class, javax.crypto.BadPaddingException::class, javax.crypto.IllegalBlockSizeException::class, javax.crypto.NoSuchPaddingException::class) fun open(blob: ByteArray): ByteArray
    }

    /**
     * Under standard JNI naming, native symbols are built from the package, object and method
     * names, so renaming any of them breaks linking.
     */
    external fun nativeNodeInit(dir: String): String
    external fun nativeClientInit(dir: String, anchorJson: String, replyTo: String, custodian: Custodian): String
    external fun nativeCreateRequest(requestId: String, resource: String, slot: String, servicesJson: String): String
    external fun nativeMailboxStart(dbPath: String): String
    external fun nativeSendRequest(mailboxUrl: String, requestId: String): String
    external fun nativeNodePull(mailboxUrl: String): String
    external fun nativePoll(mailboxUrl: String): String
    external fun nativeConsume(requestId: String): String
    external fun nativeState(requestId: String): String
    external fun nativeRawSecretBlob(requestId: String): String
    external fun nativeEvidence(): String
    external fun nativeDestroyClient(): Long
}
