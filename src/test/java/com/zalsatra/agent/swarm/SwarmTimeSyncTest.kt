package com.zalsatra.agent.swarm

import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwarmTimeSyncTest {
    /** A peer at [stratum] whose wall clock is [aheadMs] ahead answers the agent's pings (epoch nanoseconds) until [done]. */
    private fun answerPings(master: MeshPeer, stratum: Int, aheadMs: Long, done: () -> Boolean): Boolean {
        val answered = mutableSetOf<String>()
        return AgentTestKit.waitUntil(15_000) {
            for (ping in master.of("time_sync_ping", AgentIdentity.deviceId)) {
                if (!answered.add(ping.str("seq"))) continue
                val t1 = Json.parseToJsonElement(ping.str("payload")).jsonObject["t1Ns"]!!.jsonPrimitive.content
                val t2 = (System.currentTimeMillis() + aheadMs) * 1_000_000
                master.send("time_sync_pong", """{"src":"peer-a","stratum":$stratum,"t1Ns":$t1,"t2Ns":$t2,"t3Ns":$t2}""", dest = AgentIdentity.deviceId)
            }
            done()
        }
    }

    private fun logged(prefix: String): Long? = LogStore.query(null, 2000).map { it.str("message") }
        .firstNotNullOfOrNull { Regex(Regex.escape(prefix) + "(-?\\d+)").find(it)?.groupValues?.get(1)?.toLong() }

    /** Pongs from a GNSS-synced peer, 40 ms ahead, bring the agent to stratum 2 with RTT and offset. */
    @Test
    fun pingPongWithSyncedPeerGivesStratumOffsetAndRtt() {
        val agent = AgentTestKit.startAgent()
        try {
            val master = MeshPeer("peer-a")
            val newcomer = MeshPeer("peer-b")
            master.send("hello", "{}")
            newcomer.send("time_sync_solicit", """{"src":"peer-b"}""")
            // Its own pings give the agent no time: with no answer it stays unsynced.
            AgentTestKit.waitUntil(4_500) { false }
            assertEquals(255, AgentState.swarmTimeSyncStratum)
            val synced = answerPings(master, 1, 40) { AgentState.swarmTimeSyncStratum == 2 && AgentState.swarmTimeSyncOffsetMs > 0.0 }
            assertTrue("stratum ${AgentState.swarmTimeSyncStratum} offset ${AgentState.swarmTimeSyncOffsetMs}", synced)
            // The measured offset is the 40 ms between the wall clocks, give or take half the peer's answer delay.
            assertTrue(logged("Synced → Stratum 2, offset=").toString(), logged("Synced → Stratum 2, offset=") in 20_000L..300_000L)
            assertTrue(AgentState.swarmTimeSyncSource.contains("PTP Wi-Fi/TCP (peer-a)"))
            assertTrue(AgentState.swarmTimeSyncRttMs in 0.0..500.0)
            assertTrue(AgentTestKit.http("GET", "/api/status/full").body.contains("\"stratum\":2"))

            // Unsynced, the agent had no time to give the newcomer; synced, it answers a solicit with a ping.
            assertTrue(newcomer.of("time_sync_ping").none { it.str("dest") == "peer-b" })
            newcomer.send("time_sync_solicit", """{"src":"peer-b"}""")
            assertTrue(AgentTestKit.waitUntil { newcomer.of("time_sync_ping").any { it.str("dest") == "peer-b" } })
        } finally {
            agent.destroy()
        }
    }

    /** A BLE epoch heard after a PTP sync is weighed against the clock with the PTP correction in it. */
    @Test
    fun bleEpochAfterPtpSyncAddsOnlyTheRemainingDifference() {
        bluetoothOn(emptyList())
        val agent = AgentTestKit.startAgent(
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_ADVERTISE,
        )
        try {
            val master = MeshPeer("peer-a")
            master.send("hello", "{}")
            assertTrue(answerPings(master, 3, 1_000) { AgentState.swarmTimeSyncStratum == 4 })
            // A GNSS-synced drone's beacon puts the time 1.3 s ahead: 0.3 s more than PTP gave.
            val epoch = ((System.currentTimeMillis() + 1_300) / 100 and 0xFFFF).toShort()
            val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
            org.robolectric.Shadows.shadowOf(adapter.bluetoothLeScanner)
                .addScanResult(bleAdvert("AA:BB:CC:00:00:01", -60, swarmBeacon(defaultOrgHash, 0xABCD, stratum = 1, epochShort = epoch)))
            kotlinx.coroutines.runBlocking { ServiceRegistry.restart("zalsatra-swarm-ble") }
            assertTrue(AgentTestKit.waitUntil { logged("Beacon sync — diff=") != null })
            assertTrue(logged("Beacon sync — diff=").toString(), logged("Beacon sync — diff=") in 100L..350L)
        } finally {
            agent.destroy()
        }
    }
}
