/*
 * Encrypts data between peers with Tink hybrid public-key encryption. The constructor registers
 * the hybrid primitives and loads or creates this device's key pair. getMyPublicKey exports the
 * public half as Base64, and setPeerPublicKey stores each peer's key by endpoint id. The encrypt
 * methods seal data for one named peer, which must have a stored key first, while the decrypt
 * methods open data sealed to this device; failures return null instead of throwing.
 */
package com.quamera.offlinemessenger

import android.content.Context
import android.util.Base64
import com.google.crypto.tink.BinaryKeysetReader
import com.google.crypto.tink.BinaryKeysetWriter
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.hybrid.HybridConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets

class SecurityManager(private val context: Context) {

    /**
     * Declared above init so its null initializer runs before loadOrCreateKeys assigns it; below
     * init, it would erase the loaded keyset.
     */
    private var myKeysetHandle: KeysetHandle? = null
    
    // Store each peer's public KeysetHandle separately
    private val peerPublicKeysetHandles = mutableMapOf<String, KeysetHandle>()

    init {
        // Must run before generateNew or getPrimitive, which need the hybrid key types registered.
        HybridConfig.register()
        loadOrCreateKeys()
    }

    private fun loadOrCreateKeys() {
        val keyFile = File(context.filesDir, "my_keyset.bin")
        // If reading or writing fails, a fresh key pair lives only in memory, so data sealed to
        // the earlier public key cannot be opened here.
        try {
            if (keyFile.exists()) {
                // The file holds the full keyset, private key included, so the same key pair
                // survives restarts.
                myKeysetHandle = CleartextKeysetHandle.read(BinaryKeysetReader.withBytes(keyFile.readBytes()))
            } else {
                myKeysetHandle = KeysetHandle.generateNew(KeyTemplates.get("ECIES_P256_HKDF_HMAC_SHA256_AES128_GCM"))
                val outputStream = ByteArrayOutputStream()
                CleartextKeysetHandle.write(myKeysetHandle, BinaryKeysetWriter.withOutputStream(outputStream))
                keyFile.writeBytes(outputStream.toByteArray())
            }
        } catch (e: Exception) {
            // Fallback
            myKeysetHandle = KeysetHandle.generateNew(KeyTemplates.get("ECIES_P256_HKDF_HMAC_SHA256_AES128_GCM"))
        }
    }

    fun getMyPublicKey(): String {
        val outputStream = ByteArrayOutputStream()
        myKeysetHandle?.publicKeysetHandle?.writeNoSecret(BinaryKeysetWriter.withOutputStream(outputStream))
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
    }

    fun setPeerPublicKey(endpointId: String, publicKeyBase64: String) {
        try {
            val keyBytes = Base64.decode(publicKeyBase64, Base64.NO_WRAP)
            // readNoSecret accepts only public key material; bad Base64 or a bad keyset leaves any
            // earlier key for this endpoint in place, while a valid one replaces it.
            val handle = KeysetHandle.readNoSecret(BinaryKeysetReader.withBytes(keyBytes))
            peerPublicKeysetHandles[endpointId] = handle
        } catch (e: Exception) {
            // An invalid key is ignored
        }
    }

    fun encryptMessage(endpointId: String, message: String): String? {
        return try {
            val handle = peerPublicKeysetHandles[endpointId] ?: return null
            val encrypter = handle.getPrimitive(HybridEncrypt::class.java)
            // Context info is null here, so the decrypt side must also pass null, as
            // decryptMessage and decryptBytes do.
            val ciphertext = encrypter.encrypt(message.toByteArray(StandardCharsets.UTF_8), null)
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }

    fun decryptMessage(ciphertextBase64: String): String? {
        return try {
            // No endpoint is needed because this device has a single private key; tampered or
            // foreign ciphertext makes decrypt throw, which yields null.
            val decrypter = myKeysetHandle?.getPrimitive(HybridDecrypt::class.java) ?: return null
            val ciphertext = Base64.decode(ciphertextBase64, Base64.NO_WRAP)
            val plaintext = decrypter.decrypt(ciphertext, null)
            String(plaintext, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    fun encryptBytes(endpointId: String, data: ByteArray): String? {
        return try {
            val handle = peerPublicKeysetHandles[endpointId] ?: return null
            val encrypter = handle.getPrimitive(HybridEncrypt::class.java)
            val ciphertext = encrypter.encrypt(data, null)
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }

    fun decryptBytes(ciphertextBase64: String): ByteArray? {
        return try {
            val decrypter = myKeysetHandle?.getPrimitive(HybridDecrypt::class.java) ?: return null
            val ciphertext = Base64.decode(ciphertextBase64, Base64.NO_WRAP)
            decrypter.decrypt(ciphertext, null)
        } catch (e: Exception) {
            null
        }
    }
}
