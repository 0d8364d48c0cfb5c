package com.zalsatra.agent.core

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/**
 * The agent's own device identity + pairing state.
 *
 * It owns:
 *   * a stable `deviceId`,
 *   * an `apiKey`,
 *   * a `claimToken`,
 *   * a short [pairingCode] (held while valid; rotates only after [CODE_TTL_MS]),
 *   * pairing flags (`paired`, `ownerId`, `pairedAt`),
 *   * cloud registration markers (`cloudRegistered`, `cloudClaimed`).
 */
object AgentIdentity {

    private const val PREFS = "zalsatra_identity"

    private lateinit var prefs: SharedPreferences

    /** How long a pairing code survives after it is first issued. */
    private const val CODE_TTL_MS: Long = 15 * 60 * 1000

    private val random = SecureRandom()
    private const val CODE_CHARSET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"  // no 0/1/O/I confusables

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (deviceId.isEmpty()) prefs.edit().putString("device_id", "android-${randomHex(12)}").apply()
        if (apiKey.isEmpty()) prefs.edit().putString("api_key", randomHex(32)).apply()
        if (claimToken.isEmpty()) prefs.edit().putString("claim_token", randomHex(24)).apply()
    }

    val deviceId: String get() = prefs.getString("device_id", "") ?: ""
    val apiKey: String get() = prefs.getString("api_key", "") ?: ""
    /** Random token generated once at [init] and kept locally. */
    val claimToken: String get() = prefs.getString("claim_token", "") ?: ""

    val paired: Boolean get() = prefs.getBoolean("paired", false)
    val ownerId: String? get() = prefs.getString("owner_id", null)
    val pairedAt: Long get() = prefs.getLong("paired_at", 0)

    val agentName: String
        get() = prefs.getString("name", null)
            ?: "Zalsatra UAV-${deviceId.takeLast(4).uppercase().ifEmpty { "ALPHA" }}"

    fun setName(name: String) {
        prefs.edit().putString("name", name).apply()
    }

    /**
     * The current six-character pairing code; a fresh one is minted and stored when
     * none exists or the stored one has expired.
     */
    @Synchronized
    fun pairingCode(): String {
        val now = System.currentTimeMillis()
        val expires = prefs.getLong("code_expires_at", 0)
        var code = prefs.getString("pairing_code", null)
        if (code == null || now >= expires) {
            code = (1..6).map { CODE_CHARSET[random.nextInt(CODE_CHARSET.length)] }.joinToString("")
            prefs.edit()
                .putString("pairing_code", code)
                .putLong("code_expires_at", now + CODE_TTL_MS)
                .apply()
        }
        return code
    }

    /** Absolute expiry (epoch ms) of the pairing code; 0 before it is first issued. */
    fun pairingCodeExpiresAt(): Long = prefs.getLong("code_expires_at", 0)

    /** Mark this agent as paired with [userId] and return the current apiKey. */
    @Synchronized
    fun claim(userId: String): String {
        prefs.edit()
            .putBoolean("paired", true)
            .putString("owner_id", userId)
            .putLong("paired_at", System.currentTimeMillis() / 1000)
            .apply()
        return apiKey
    }

    /** Forget pairing locally. Does NOT call back to the server. */
    @Synchronized
    fun unpair() {
        prefs.edit()
            .putBoolean("paired", false)
            .remove("owner_id")
            .remove("paired_at")
            .putString("api_key", randomHex(32))
            .remove("pairing_code")  // next pairingCode() call mints a fresh one
            .remove("code_expires_at")
            .putBoolean("cloud_registered", false)
            .putBoolean("cloud_claimed", false)
            .apply()
    }

    /**
     * Wipe only the markers that say "the cloud knows about us" (and the pairing
     * code) — leave pairing + identity intact.
     */
    @Synchronized
    fun resetCloud() {
        prefs.edit()
            .putBoolean("cloud_registered", false)
            .putBoolean("cloud_claimed", false)
            .remove("pairing_code")
            .remove("code_expires_at")
            .apply()
        AgentState.statusDirty = true
    }

    var cloudRegistered: Boolean
        get() = prefs.getBoolean("cloud_registered", false)
        set(v) { prefs.edit().putBoolean("cloud_registered", v).apply() }

    var cloudClaimed: Boolean
        get() = prefs.getBoolean("cloud_claimed", false)
        set(v) { prefs.edit().putBoolean("cloud_claimed", v).apply() }

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
