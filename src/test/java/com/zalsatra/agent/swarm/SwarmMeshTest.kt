package com.zalsatra.agent.swarm

import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.mavlink.MavlinkEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SwarmMeshTest {
    /** Peers' envelopes are de-duplicated, forwarded with one hop less, dispatched; the agent's own sends reach them. */
    @Test
    fun meshDedupsForwardsDispatchesAndCountsPeers() {
        val agent = AgentTestKit.startAgent()
        val fc = UdpFc()
        try {
            val a = MeshPeer("peer-a")
            val b = MeshPeer("peer-b")
            a.send("hello", "{}"); b.send("hello", "{}")
            // The count is written just before the summary, so wait for both.
            assertTrue(AgentTestKit.waitUntil { AgentState.swarmPeersCount == 2 && AgentState.swarmPeersSummary.contains("peer-b") && AgentState.swarmPeersSummary.contains("peer-a") })
            Thread.sleep(3_500) // one NAN heartbeat: the Wi-Fi Aware bearer, with no NAN peers, leaves the mesh's count alone
            val swarm = AgentTestKit.http("GET", "/api/swarm").body
            assertTrue(swarm, swarm.contains("\"peers_count\":2") && swarm.contains("peer-a") && swarm.contains("peer-b"))

            // The FC link learns where the flight controller is from its first datagram.
            assertTrue(AgentTestKit.waitUntil { fc.send(MavlinkEncoder.frame(0, 50, ByteArray(9))); fc.receive() != null })
            val frameTtl0 = MavlinkEncoder.frame(0, 50, ByteArray(9), sourceSystem = 42)
            val frameToAgent = MavlinkEncoder.frame(0, 50, ByteArray(9), sourceSystem = 43)
            a.send("cmd", "once", seq = 900); a.send("cmd", "once", seq = 900)
            a.send("mavlink", Base64.getEncoder().encodeToString(frameTtl0), ttl = 0)
            a.send("mavlink", Base64.getEncoder().encodeToString(frameToAgent), dest = AgentIdentity.deviceId)
            a.send("cmd", "last")

            val atFc = mutableListOf<ByteArray>()
            assertTrue(AgentTestKit.waitUntil {
                fc.receive()?.let { atFc += it }
                atFc.any { it.contentEquals(frameTtl0) } && atFc.any { it.contentEquals(frameToAgent) }
            })
            assertTrue(AgentTestKit.waitUntil { b.of("cmd").any { it.str("payload") == "last" } })
            AgentTestKit.waitUntil(500) { false }
            assertEquals(listOf("4"), b.of("cmd").filter { it.str("payload") == "once" }.map { it.str("ttl") })
            assertTrue(b.of("mavlink").isEmpty())
            assertTrue(AgentTestKit.waitUntil { b.received.any { it.str("src") == AgentIdentity.deviceId } })
        } finally {
            fc.close()
            agent.destroy()
        }
    }
}
