package com.zalsatra.agent.core

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Device keypair in the Android Keystore (P-256). Only the public key is
 * exported; signing happens inside the Keystore.
 */
object DeviceKey {
    private const val STORE = "AndroidKeyStore"
    private const val ALIAS = "zalsatra-device-key"

    @Synchronized
    fun ensure() {
        try {
            val ks = KeyStore.getInstance(STORE).apply { load(null) }
            // An existing key is reused, so the exported public key stays the same across calls
            // and restarts.
            if (ks.containsAlias(ALIAS)) return
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE)
            kpg.initialize(
                KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_SIGN
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            kpg.generateKeyPair()
            LogStore.info("identity", "device keypair generated (P-256, Keystore)")
        } catch (e: Exception) {
            // Failures are logged, not thrown; publicKeyB64Url and sign then return null.
            LogStore.warn("identity", "device keypair unavailable: ${e.message}")
        }
    }

    /** base64url (no padding) of the SPKI-encoded public key. */
    fun publicKeyB64Url(): String? = try {
        val ks = KeyStore.getInstance(STORE).apply { load(null) }
        ks.getCertificate(ALIAS)?.publicKey?.encoded
            ?.let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
    } catch (e: Exception) {
        null
    }

    /**
     * Sign a message with the device key and return the IEEE P1363
     * (raw r‖s) signature as base64url, or null if no key is available.
     */
    fun sign(message: String): String? {
        return try {
            val ks = KeyStore.getInstance(STORE).apply { load(null) }
            // A missing key returns null without logging, unlike other signing failures.
            val priv = ks.getKey(ALIAS, null) as? PrivateKey ?: return null
            val sig = Signature.getInstance("SHA256withECDSA").apply {
                initSign(priv)
                update(message.toByteArray(Charsets.UTF_8))
            }.sign()
            // Signature emits DER (at most 72 bytes); callers get a fixed 64 bytes instead.
            Base64.encodeToString(derToP1363(sig), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (e: Exception) {
            LogStore.warn("identity", "sign failed: ${e.message}")
            null
        }
    }

    /** Builds the canonical device assertion message. */
    fun mintMessage(purpose: String, deviceId: String, tsMs: Long): String =
        "zalsatra-device|v1|$purpose|$deviceId|$tsMs"

    /** DER ECDSA-Sig (r,s) → IEEE P1363 fixed 32‖32. */
    internal fun derToP1363(der: ByteArray): ByteArray {
        var i = 0
        fun readInt(): ByteArray {
            require(der[i].toInt() and 0xFF == 0x02) { "not a DER integer" }
            i++
            val len = der[i].toInt() and 0xFF; i++
            var v = der.copyOfRange(i, i + len); i += len
            // DER adds a leading 0x00 when the top bit is set, so a 33-byte r becomes 32.
            while (v.size > 1 && v[0].toInt() == 0) v = v.copyOfRange(1, v.size) // drop padding
            require(v.size <= 32) { "integer wider than the curve" }
            // Short values are zero-padded on the left, e.g. a 31-byte s gets one 0x00 in front.
            return ByteArray(32 - v.size) + v // left-pad to 32
        }
        require(der[i].toInt() and 0xFF == 0x30) { "not a DER sequence" }
        i++
        if ((der[i].toInt() and 0xFF) == 0x81) i += 2 else i += 1 // short or long-form length
        // The output is r followed by s, each exactly 32 bytes.
        return readInt() + readInt()
    }
}
