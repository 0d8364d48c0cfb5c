/*
 * Checks how the swarm bearer is chosen and how the NAN bearer moves envelopes. A custom Wi-Fi
 * Aware shadow records subscribe callbacks and outgoing messages in shared lists. With the Aware
 * feature present, the test finds the subscriber, reports a peer to it, and checks both
 * directions: a TCP mesh command reaches the peer inside a NanPayload, and a NanPayload from the
 * peer reaches the TCP mesh. With the feature turned off, the Wi-Fi Direct bearer runs instead,
 * and once the agent is destroyed its connection receiver must be unregistered.
 */
package com.zalsatra.agent.swarm

import android.content.pm.PackageManager
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ServiceRegistry
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiAwareManager

/** The Wi-Fi Aware radio, seen from the air: it keeps the subscribe callbacks (to report peers) and the messages sent (peer, session, text). */
@Implements(WifiAwareManager::class)
class AirWifiAwareManager : ShadowWifiAwareManager() {
    /**
     * Keeps each subscribe callback so the test can feed it discovery and message events, then
     * lets the base shadow handle the subscribe itself.
     */
    @Implementation
    override fun subscribe(clientId: Int, looper: Looper, config: SubscribeConfig, callback: DiscoverySessionCallback) {
        subscribers += callback
        super.subscribe(clientId, looper, config, callback)
    }

    /**
     * Records the peer id, session id and decoded text of each outgoing message. Nothing is passed
     * on to the base shadow.
     */
    @Implementation
    fun sendMessage(clientId: Int, sessionId: Int, peer: PeerHandle, message: ByteArray, messageId: Int, retryCount: Int) {
        sent += Triple(peer.peerId, sessionId, message.decodeToString())
    }

    /**
     * These lists sit in the companion object, so they are shared by every shadow instance and are
     * not cleared anywhere in this file.
     */
    companion object {
        val subscribers = CopyOnWriteArrayList<DiscoverySessionCallback>()
        val sent = CopyOnWriteArrayList<Triple<Int, Int, String>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AirWifiAwareManager::class])
class SwarmBearerTest {
    /**
     * `first` throws if no registered service has that name, so a missing service fails the test
     * outright.
     */
    private fun state(name: String) = ServiceRegistry.all().first { it.name == name }.state

    /**
     * Wi-Fi Aware hardware runs NAN, other phones Wi-Fi Direct; each starts, names itself and stops.
     * Over NAN, mesh envelopes reach a discovered peer wrapped in a NanPayload, through the subscribe session that found it,
     * and the peer's come back into the mesh.
     */
    @Test
    fun hardwareProfileChoosesNanOrWifiDirect() {
        // `var` lets the second half of the test start a new agent in the same variable after the
        // first one is destroyed.
        var agent = AgentTestKit.startAgent()
        try {
            assertEquals("Wi-Fi Aware NAN + BLE (Port 8766)", AgentState.activeTransportName)
            assertEquals("running", state("zalsatra-swarm-nan"))
            assertEquals("stopped", state("zalsatra-swarm-p2p"))
            // Subscribing happens after startup, so the test waits for the callback to be recorded
            // before it uses `single()`.
            assertTrue(AgentTestKit.waitUntil { AirWifiAwareManager.subscribers.isNotEmpty() })
            val air = AirWifiAwareManager.subscribers.single()
            // The discovery's service-specific info is "<org hash>:<device name>", so this peer
            // belongs to the default org and is named nan-drone.
            air.onServiceDiscovered(PeerHandle(7), "$defaultOrgHash:nan-drone".toByteArray(), null)
            MeshPeer("tcp-drone").use { tcp ->
                tcp.send("cmd", "hold")
                assertTrue(AgentTestKit.waitUntil {
                    AirWifiAwareManager.sent.any { (peer, session, msg) ->
                        val nan = Json.decodeFromString(SwarmNanManager.NanPayload.serializer(), msg)
                        // `runCatching` turns an inner payload that is not a JSON object into
                        // null, so such a message just fails the match instead of throwing inside
                        // the wait.
                        val env = runCatching { Json.parseToJsonElement(nan.payload).jsonObject }.getOrNull()
                        // A match needs peer 7, session id 2 (the id the test expects for the
                        // subscribe session), and an envelope from tcp-drone carrying "hold".
                        peer == 7 && session == 2 && nan.type == "cmd" && env?.str("src") == "tcp-drone" && env?.str("payload") == "hold"
                    }
                })
                // An envelope from nan-drone to swarm_all with seq 1 and ttl 5, wrapped in a
                // NanPayload with the default org hash.
                val fromNan = SwarmNanManager.NanPayload(defaultOrgHash, "nan-drone", "phone", "cmd",
                    "{\"src\":\"nan-drone\",\"dest\":\"swarm_all\",\"seq\":1,\"ttl\":5,\"type\":\"cmd\",\"payload\":\"land\"}")
                air.onMessageReceived(PeerHandle(7), Json.encodeToString(SwarmNanManager.NanPayload.serializer(), fromNan).toByteArray())
                assertTrue(AgentTestKit.waitUntil { tcp.of("cmd", src = "nan-drone").isNotEmpty() })
            }
        } finally {
            agent.destroy()
        }
        // Checked after the agent is destroyed: nothing from the swarm-nan source was logged at
        // warning level during the run.
        assertTrue(LogStore.query("warning", 2000).none { it.str("source") == "swarm-nan" })

        // Turns off the Wi-Fi Aware system feature, so the next agent has to pick the Wi-Fi Direct
        // bearer.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, false)
        agent = AgentTestKit.startAgent()
        try {
            assertEquals("Zero-Dialog Local Mesh + BLE (Port 8766)", AgentState.activeTransportName)
            assertEquals("running", state("zalsatra-swarm-p2p"))
            assertEquals("stopped", state("zalsatra-swarm-nan"))
            // The group owner name must start with DIRECT-ZALSATRA- followed by the org hash.
            assertTrue(AgentTestKit.waitUntil { LogStore.query(null, 2000).any { it.str("message").contains("Group Owner ACTIVE (DIRECT-ZALSATRA-$defaultOrgHash-") } })
        } finally {
            agent.destroy()
        }
        // Read after `destroy()`, this shows the P2P connection-changed receiver was unregistered
        // on stop.
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        assertTrue(receivers.none { it.intentFilter.hasAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) })
    }
}
