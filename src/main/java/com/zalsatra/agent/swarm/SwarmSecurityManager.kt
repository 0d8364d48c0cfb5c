package com.zalsatra.agent.swarm

import android.content.Context
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.LogStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Swarm organisation identity and friend registry.
 *
 * Everything is derived from the org config that CloudRelay adopts from the cloud
 * (`org.id`, `org.secret_key`, `org.secret_key_prev`). It is read once at construction; a config
 * change restarts the agent.
 *
 *   - Org hash: the first 8 hex chars of HMAC-SHA256(secret key, org id), equal on every drone of
 *     the org and short enough for the P2P SSID (SwarmWifiP2pManager.deterministicSsid stays within
 *     32 bytes). Without a secret key it is a SHA-256 of the org id; an unassigned node
 *     ("unassigned" or "default_org") uses "default_org".
 *   - Candidates: the current hash plus the hash of the previous key, so peers still on the old
 *     key are recognised during a key rotation.
 *   - P2P passphrase: 32 hex chars derived the same way, so both ends of a group agree on it.
 *   - Friends: this device plus every device whose org hash was verified by [classifyDevice].
 */
class SwarmSecurityManager(
    private val context: Context
) {
    enum class TargetClass {
        FRIEND,   // Org hash matches one of ours
        FOREIGN,  // Org hash of another organisation
        UNKNOWN   // No org hash presented
    }

    private val orgId: String = AgentConfig.getString("org.id")
        .let { if (it.isBlank() || it == "unassigned") DEFAULT_ORG else it }
    private val secretKey: String = AgentConfig.getString("org.secret_key")
    private val secretKeyPrev: String = AgentConfig.getString("org.secret_key_prev")

    private val orgHash: String = deriveOrgHash(secretKey)
    private val orgHashCandidates: List<String> =
        listOfNotNull(orgHash, secretKeyPrev.takeIf { it.isNotEmpty() }?.let { deriveOrgHash(it) }).distinct()

    // Verified friendly device id -> host it was verified through
    private val friends = ConcurrentHashMap<String, String>()

    companion object {
        private const val TAG = "swarm-security"
        private const val DEFAULT_ORG = "default_org"
        private const val ORG_HASH_LENGTH = 8
        private const val PASSPHRASE_LENGTH = 32
    }

    fun getOrgHash(): String = orgHash

    fun getOrgHashCandidates(): List<String> = orgHashCandidates

    fun computeP2pPassphrase(): String = digestHex(secretKey, "p2p:$orgId").take(PASSPHRASE_LENGTH)

    fun isFriend(deviceId: String): Boolean =
        deviceId == AgentIdentity.deviceId || friends.containsKey(deviceId)

    /**
     * Classify a device by the org hash it presented. A match with one of our candidates records
     * the device as a friend. Peers publish the hash cut to 12 characters, so both sides are cut
     * the same way before comparing.
     */
    fun classifyDevice(orgHash: String, deviceId: String, hostIp: String): TargetClass {
        if (orgHash.isEmpty()) return TargetClass.UNKNOWN
        if (orgHashCandidates.none { it.take(12) == orgHash.take(12) }) return TargetClass.FOREIGN
        if (friends.put(deviceId, hostIp) == null) {
            LogStore.info(TAG, "Verified swarm friend $deviceId ($hostIp)")
        }
        return TargetClass.FRIEND
    }

    private fun deriveOrgHash(key: String): String = digestHex(key, "org:$orgId").take(ORG_HASH_LENGTH)

    // HMAC-SHA256 keyed with the org secret, or a plain SHA-256 when no secret is configured
    private fun digestHex(key: String, message: String): String {
        val data = message.toByteArray(Charsets.UTF_8)
        val digest = if (key.isNotEmpty()) {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            mac.doFinal(data)
        } else {
            MessageDigest.getInstance("SHA-256").digest(data)
        }
        return digest.joinToString("") { "%02x".format(it) }
    }
}
