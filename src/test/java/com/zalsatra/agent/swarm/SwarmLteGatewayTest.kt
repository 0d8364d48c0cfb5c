/*
 * Exercises the LTE gateway role against a local HTTP server that records each JSON body posted to
 * /agent/status; the agent reaches it through server.convex_url set before start. First, with no
 * cellular network, nothing must be relayed. Then cellular internet is added through the
 * connectivity shadow, and the test checks the gateway announcement, the binary swarm batch and a
 * relayed peer status. Finally it stops the gateway part and checks that relaying ends.
 */
package com.zalsatra.agent.swarm

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpServer
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.part
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SwarmLteGatewayTest {
    /** Once a cellular network with internet is up, the agent announces itself and uploads batches and peers' status. */
    @Test
    fun cellularInternetMakesGatewayThatUploadsBatchesAndPeerStatus() {
        // Written from the server's handler thread and read from the test thread, hence a
        // copy-on-write list.
        val uploads = CopyOnWriteArrayList<JsonObject>()
        // Port 0 lets the OS pick a free port, read back later from cloud.address.
        val cloud = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes().decodeToString()
                if (ex.requestURI.path == "/agent/status") uploads += Json.parseToJsonElement(body).jsonObject
                // Every path gets 200 with the two-byte body {}, matching the declared length 2.
                ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("{}".toByteArray()) }
            }
            start()
        }
        AgentConfig.set("server.convex_url", JsonPrimitive("http://127.0.0.1:${cloud.address.port}"))
        val agent = AgentTestKit.startAgent()
        try {
            val peer = MeshPeer("peer-a")
            peer.send("status", """{"battery":11}""")
            // A condition that is never true turns waitUntil into a fixed 3.5 s pause, giving the
            // agent time to act on battery 11 without a gateway.
            AgentTestKit.waitUntil(3_500) { false }
            // With no cellular network, no batch is uploaded and no body carries relayedBy.
            assertTrue(!AgentState.swarmLteActive && uploads.none { it.containsKey("swarm_batch_base64") || it.containsKey("relayedBy") })

            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            // The announcement is looked for among envelopes this peer received from the agent's
            // own device id.
            assertTrue(AgentTestKit.waitUntil { peer.of("gateway_announce", AgentIdentity.deviceId).isNotEmpty() })
            assertTrue(peer.of("gateway_announce").first().str("payload").contains("\"has_lte\":true"))
            assertTrue(AgentState.swarmLteActive)
            assertTrue(AgentTestKit.http("GET", "/api/swarm").body.contains("\"lte_gateway_active\":true"))

            assertTrue(AgentTestKit.waitUntil { uploads.any { it.containsKey("swarm_batch_base64") } })
            // The batch is a base64 little-endian record; this test reads an int at offset 0, a
            // short at 16 and an int at 18.
            val batch = ByteBuffer.wrap(Base64.getDecoder().decode(uploads.first { it.containsKey("swarm_batch_base64") }.str("swarm_batch_base64")))
                .order(ByteOrder.LITTLE_ENDIAN)
            // Offset 0 holds the String hashCode of defaultOrgHash, the hash for a node with no
            // org configured. Offset 16 holds 1, and offset 18 holds the hashCode of this device
            // id.
            assertEquals(defaultOrgHash.hashCode(), batch.getInt(0))
            assertEquals(1, batch.getShort(16).toInt())
            assertEquals(AgentIdentity.deviceId.hashCode(), batch.getInt(18))

            peer.send("status", """{"battery":77}""")
            assertTrue(AgentTestKit.waitUntil { uploads.any { it.str("battery") == "77" } })
            val relayed = uploads.first { it.str("battery") == "77" }
            assertEquals("peer-a", relayed.str("deviceId"))
            assertEquals(AgentIdentity.deviceId, relayed.str("relayedBy"))
            // The battery 11 status sent before the gateway existed is not uploaded even after the
            // gateway comes up.
            assertTrue(uploads.none { it.str("battery") == "11" })

            // Stopped, the gateway is no longer one and proxies nothing.
            agent.part<SwarmLteGateway>("swarmLteGateway").stop()
            // Stopping the gateway part also clears isGateway on the router part registered as
            // swarmDijkstra.
            assertTrue(!AgentState.swarmLteActive && !agent.part<com.zalsatra.agent.swarm.routing.SwarmDijkstraRouter>("swarmDijkstra").isGateway)
            peer.send("status", """{"battery":55}""")
            // A shorter fixed pause gives a stray relay of battery 55 time to show up before
            // asserting it did not.
            AgentTestKit.waitUntil(1_500) { false }
            assertTrue(uploads.none { it.str("battery") == "55" })
        } finally {
            agent.destroy()
            // stop(0) closes the server without waiting for exchanges in progress.
            cloud.stop(0)
        }
    }
}
