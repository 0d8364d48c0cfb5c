/*
 * Holds two routing tests. The first connects a mock peer over the mesh and checks the spacing and
 * content of the agent's own link-state announcements. It then feeds in the peer's LSAs and reads
 * the resulting routes from the service's private swarmDijkstra field by reflection. The second
 * drives the link governor directly, outside any agent, to show that one throwing dispatch doesn't
 * stop later packets.
 */
package com.zalsatra.agent.swarm

import com.zalsatra.agent.AgentService
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.swarm.routing.SwarmDijkstraRouter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwarmRoutingTest {
    /**
     * Builds a peer-a LSA that marks it as a gateway with one link per target id; timestampMs is
     * taken at each call.
     */
    private fun lsa(seq: Int, vararg links: String) =
        """{"nodeId":"peer-a","seq":$seq,"timestampMs":${System.currentTimeMillis()},"isGateway":true,"gatewayUplinkKbps":8000,"links":[""" +
            links.joinToString(",") { """{"targetId":"$it","bearerType":"WIFI_AWARE_5GHZ"}""" } + "]}"

    /** The agent announces its links every 3 s; a peer's newer LSAs build its routing table. */
    @Test
    fun lsasAnnounceLinksAndBuildRoutes() {
        val agent = AgentTestKit.startAgent()
        try {
            val peer = MeshPeer("peer-a")
            peer.send("hello", "{}")
            // Waits up to 8 s for at least two LSAs from this agent, enough for two announcements
            // about 3 s apart.
            assertTrue(AgentTestKit.waitUntil(8_000) { peer.of("lsa", AgentIdentity.deviceId).size >= 2 })
            val (first, second) = peer.of("lsa", AgentIdentity.deviceId).takeLast(2).map { it.str("payload") }
            // The gap comes from the timestampMs fields inside the last two payloads, not from
            // arrival times; 2500..3600 ms brackets a 3 s period.
            val gap = Regex("\"timestampMs\":(\\d+)").let { r -> r.find(second)!!.groupValues[1].toLong() - r.find(first)!!.groupValues[1].toLong() }
            assertTrue("LSA gap $gap ms", gap in 2_500..3_600)
            // After peer-a's hello, the agent lists peer-a as a link target.
            assertTrue(second, second.contains("\"targetId\":\"peer-a\""))

            // Sends seq 5 and then the older seq 4. The seq 4 LSA, which names node-d, must be
            // ignored, while node-c is reached through peer-a in two hops.
            peer.send("lsa", lsa(5, AgentIdentity.deviceId, "node-c"))
            peer.send("lsa", lsa(4, AgentIdentity.deviceId, "node-d"))
            // Reflection reaches the router instance the service owns, the same table the mesh
            // fills.
            val router = AgentService::class.java.getDeclaredField("swarmDijkstra")
                .apply { isAccessible = true }.get(agent.get()) as SwarmDijkstraRouter
            assertTrue(AgentTestKit.waitUntil { router.findNextHop("node-c") != null })
            val route = router.findNextHop("node-c")!!
            assertEquals("peer-a", route.nextHopId)
            assertEquals(2, route.hopCount)
            assertFalse(router.getRoutingSnapshot().containsKey("node-d"))
            // peer-a's LSA flags it as a gateway, so it is the best gateway found.
            assertEquals("peer-a", router.findBestGateway()?.gatewayNodeId)
        } finally {
            agent.destroy()
        }
    }

    /** The QoS governor keeps dispatching after its callback fails on one packet. */
    @Test
    fun governorDispatchesOnAfterOneFailedPacket() {
        // A SupervisorJob keeps a failing child coroutine from cancelling the whole scope.
        val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default)
        val governor = com.zalsatra.agent.swarm.routing.SwarmLinkGovernor(scope, "node-a")
        val dispatched = java.util.concurrent.CopyOnWriteArrayList<String>()
        // The callback throws for bad; only good may be dispatched, and the governor must still
        // report running.
        governor.start { if (it.payload == "bad") error("link down") else dispatched += it.payload }
        try {
            governor.enqueue("cmd", "node-b", "bad")
            governor.enqueue("cmd", "node-b", "good")
            assertTrue(AgentTestKit.waitUntil { dispatched == listOf("good") })
            assertTrue(governor.isRunning)
        } finally {
            // In finally, so the governor stops even when an assertion fails.
            governor.stop()
        }
    }
}
