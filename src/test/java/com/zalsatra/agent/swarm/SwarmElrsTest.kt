package com.zalsatra.agent.swarm

import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.mavlink.MavlinkEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class SwarmElrsTest {
    /**
     * A HEARTBEAT (id 0, CRC extra 50) with a fixed nine-byte payload, built once and sent again
     * on every poll.
     */
    private val heartbeat = MavlinkEncoder.frame(0, 50, byteArrayOf(0, 0, 0, 0, 2, 3, 0x51, 4, 3))
    /**
     * RADIO_STATUS (id 109, CRC extra 185) with fixed signal values. Receiving it is what turns on
     * the tunnel beacons.
     */
    private val radioStatus = MavlinkEncoder.frame(109, 185, byteArrayOf(0, 0, 0, 0, 200.toByte(), 180.toByte(), 100, 30, 30))

    /** TUNNEL (385) payloads the FC received: swarm subtype 200, then length and data. */
    private fun tunnels(frames: List<ByteArray>) = frames
        .filter { it.size > 15 && it[0] == 0xFD.toByte() && (it[7].toInt() and 0xFF) + ((it[8].toInt() and 0xFF) shl 8) == 385 }
        .map { ByteBuffer.wrap(it, 10, it[1].toInt() and 0xFF).slice().order(ByteOrder.LITTLE_ENDIAN) }
        .filter { it.getShort(0).toInt() == 200 }

    /** With an FC link reporting ELRS telemetry, the swarm beacon and mesh commands go to the FC as TUNNEL frames. */
    @Test
    fun elrsTelemetryTurnsOnTunnelBeaconsToFc() {
        // The agent starts before the UDP FC, and in finally the FC is closed before the agent is
        // destroyed.
        val agent = AgentTestKit.startAgent()
        val fc = UdpFc()
        try {
            val atFc = mutableListOf<ByteArray>()
            // Heartbeats only: the FC link is up, ELRS is not, so no 24-byte position beacon.
            AgentTestKit.waitUntil(2_500) { fc.send(heartbeat); fc.receive()?.let { atFc += it }; false }
            // At least one frame from the agent must arrive, which shows the UDP FC link carries
            // traffic in both directions.
            assertTrue(atFc.isNotEmpty())
            assertTrue(tunnels(atFc).none { it.get(4).toInt() == 24 })

            // Each poll resends both frames and collects one reply, until a 24-byte tunnel payload
            // shows up.
            val beacon = AgentTestKit.waitUntil {
                fc.send(heartbeat); fc.send(radioStatus)
                fc.receive()?.let { atFc += it }
                tunnels(atFc).any { it.get(4).toInt() == 24 }
            }
            assertTrue(beacon)
            // After the length byte at offset 4, the beacon holds the org hash's `hashCode()` at
            // offset 5 and the device id's at offset 9, both little-endian.
            val b = tunnels(atFc).first { it.get(4).toInt() == 24 }
            assertEquals(defaultOrgHash.hashCode(), b.getInt(5))
            assertEquals(AgentIdentity.deviceId.hashCode(), b.getInt(9))

            MeshPeer("peer-a").send("cmd", "hold")
            assertTrue(AgentTestKit.waitUntil {
                fc.send(heartbeat); fc.send(radioStatus)
                fc.receive()?.let { atFc += it }
                // A 32-byte tunnel with 3 at offset 13 is what the test accepts as the forwarded
                // mesh command.
                tunnels(atFc).any { it.get(4).toInt() == 32 && it.get(13).toInt() == 3 }
            })
        } finally {
            fc.close()
            agent.destroy()
        }
    }
}
