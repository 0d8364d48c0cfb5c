/*
 * Sets the org id plus current and previous secret keys, then stubs three BLE adverts whose
 * beacons carry org hashes made with the new key, the old key and an unrelated key. The agent
 * starts with Wi-Fi Aware reported absent and with location and Bluetooth permissions. The test
 * checks three things: the Wi-Fi Direct group name built from the new-key hash, that both keyed
 * beacons appear as swarm peers, and that the third beacon is only logged as a legacy drone.
 */
package com.zalsatra.agent.swarm

import android.Manifest
import android.content.pm.PackageManager
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.LogStore
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class SwarmSecurityTest {
    /**
     * Expected org hash: HMAC-SHA256 keyed by the secret over org:<id>, hex-encoded, first 8
     * characters.
     */
    private fun orgHash(key: String, orgId: String) = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        .doFinal("org:$orgId".toByteArray()).joinToString("") { "%02x".format(it) }.take(8)

    /** The org.* config gives the org hash (current and previous key), the P2P group and the friend check. */
    @Test
    fun orgConfigDecidesHashGroupAndFriends() {
        AgentConfig.set("org.id", JsonPrimitive("org-7"))
        AgentConfig.set("org.secret_key", JsonPrimitive("k-new"))
        AgentConfig.set("org.secret_key_prev", JsonPrimitive("k-old"))
        // Wi-Fi Aware is reported absent, so the checks below cover the Wi-Fi Direct group and BLE
        // beacons.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, false)
        bluetoothOn(listOf(
            bleAdvert("AA:BB:CC:00:00:01", -60, swarmBeacon(orgHash("k-new", "org-7"), 0x1111)),
            bleAdvert("AA:BB:CC:00:00:02", -60, swarmBeacon(orgHash("k-old", "org-7"), 0x2222)),
            bleAdvert("AA:BB:CC:00:00:03", -60, swarmBeacon(orgHash("k-other", "org-7"), 0x3333)),
        ))
        val agent = AgentTestKit.startAgent(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
        )
        try {
            // The Wi-Fi Direct group is named after the org hash; its builder accepts the derived passphrase.
            assertTrue(AgentTestKit.waitUntil {
                LogStore.query(null, 2000).any { it.str("message").contains("Group Owner ACTIVE (DIRECT-ZALSATRA-${orgHash("k-new", "org-7")}-") }
            })
            assertTrue(AgentTestKit.waitUntil {
                // Peers are named ble- plus the device hash as 8 hex digits, so 0x1111 appears as
                // ble-00001111.
                AgentTestKit.http("GET", "/api/swarm").body.let { it.contains("ble-00001111") && it.contains("ble-00002222") }
            })
            // The beacon hashed with an unrelated key must not become a peer; instead it is logged
            // as a legacy 2.4GHz drone.
            assertFalse(AgentTestKit.http("GET", "/api/swarm").body.contains("ble-00003333"))
            assertTrue(LogStore.query(null, 2000).any { it.str("message").contains("Detected legacy 2.4GHz drone (ble-00003333") })
        } finally {
            agent.destroy()
        }
    }
}
