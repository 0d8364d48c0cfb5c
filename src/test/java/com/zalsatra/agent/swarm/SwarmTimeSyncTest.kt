package com.zalsatra.agent.swarm

import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwarmTimeSyncTest {
    /** Job 7: pongs from a GNSS-synced peer, 40 ms ahead, bring the agent to stratum 2 with RTT and offset. */
    @Test
    fun pingPongWithSyncedPeerGivesStratumOffsetAndRtt() {
        val agent = AgentTestKit.startAgent()
        try {
            val master = MeshPeer("peer-a")
            val newcomer = MeshPeer("peer-b")
            master.send("hello", "{}")
            newcomer.send("time_sync_solicit", """{"src":"peer-b"}""")
            val answered = mutableSetOf<String>()
            val synced = AgentTestKit.waitUntil(15_000) {
                for (ping in master.of("time_sync_ping", AgentIdentity.deviceId)) {
                    if (!answered.add(ping.str("seq"))) continue
                    val t1 = Json.parseToJsonElement(ping.str("payload")).jsonObject["t1Ns"]!!.jsonPrimitive.content
                    val t2 = System.nanoTime() + 40_000_000
                    master.send("time_sync_pong", """{"src":"peer-a","stratum":1,"t1Ns":$t1,"t2Ns":$t2,"t3Ns":$t2}""", dest = AgentIdentity.deviceId)
                }
                AgentState.swarmTimeSyncStratum == 2 && AgentState.swarmTimeSyncOffsetMs > 0.0
            }
            assertTrue("stratum ${AgentState.swarmTimeSyncStratum} offset ${AgentState.swarmTimeSyncOffsetMs}", synced)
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
}
