/*
 * Feeds simulated BLE scan results to a running agent and checks where each one ends up. A swarm
 * beacon (org hash, device 0xABCD, stratum 1, a near-future epoch) must appear as mesh peer
 * ble-0000abcd with a range estimate and must become the time-sync source. A plain advert must be
 * logged as a legacy drone. The test then reads back the agent's own advertised 11-byte beacon and
 * decodes its stratum, org hash and device hash.
 */
package com.zalsatra.agent.swarm

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class SwarmBleMeshTest {
    /** The BLE beacon is advertised, and what the scan hears reaches mesh, ranging, time sync and legacy detection. */
    @Test
    fun bleBeaconsReachMeshRangingTimeSyncAndLegacyDetection() {
        val orgHash = defaultOrgHash
        // Epoch in tenths of a second, 1.5 s ahead, kept to the low 16 bits. For example,
        // 1,000,000 ms becomes (1,001,500 / 100) & 0xFFFF = 10015.
        val epochSoon = ((System.currentTimeMillis() + 1500) / 100 and 0xFFFF).toShort()
        // The first advert is a swarm beacon heard at -79 dBm. The second, at -60 dBm, has no
        // beacon data and is expected to be reported as a legacy drone.
        bluetoothOn(listOf(
            bleAdvert("AA:BB:CC:00:00:01", -79, swarmBeacon(orgHash, 0xABCD, stratum = 1, epochShort = epochSoon)),
            bleAdvert("AA:BB:CC:00:00:02", -60),
        ))
        // Scanning and advertising need these runtime permissions, so the agent is started with
        // them granted.
        val agent = AgentTestKit.startAgent(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
        )
        try {
            assertTrue(AgentTestKit.waitUntil { AgentTestKit.http("GET", "/api/swarm").body.contains("ble-0000abcd") })
            // The peer summary is expected to turn the -79 dBm beacon into a distance of 10.00 m.
            assertTrue(AgentTestKit.waitUntil { AgentState.swarmPeersSummary.contains("ble-0000abcd: 10.00m away [Wi-Fi RSSI") })
            // The beacon claims stratum 1, and the agent is expected to settle at stratum 3 with
            // that beacon as its source.
            assertTrue(AgentTestKit.waitUntil { AgentState.swarmTimeSyncStratum == 3 })
            assertTrue(AgentState.swarmTimeSyncSource.contains("BLE Beacon (ble:ble-0000abcd)"))
            assertTrue(LogStore.query(null, 2000).any { it.str("message").contains("Detected legacy 2.4GHz drone (AA:BB:CC:00:00:02") })

            // Our own beacon carries the org hash, this device and, once synced, stratum 3.
            val advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser)
            assertTrue(AgentTestKit.waitUntil {
                // Waits for an advertisement whose service data is 11 bytes long with 3 at offset
                // 8, meaning the beacon has been refreshed since the time sync.
                advertiser.lastAdvertisingData?.serviceData?.values?.firstOrNull()?.let { it.size == 11 && it[8] == 3.toByte() } == true
            })
            // The beacon is little-endian. Its first int is the org hash's `hashCode()`, and its
            // second is the device id's `hashCode()`.
            val beacon = ByteBuffer.wrap(advertiser.lastAdvertisingData.serviceData.values.first()).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals(orgHash.hashCode(), beacon.int)
            assertEquals(AgentIdentity.deviceId.hashCode(), beacon.int)
        } finally {
            agent.destroy()
        }
    }
}
