/*
 * Drives the agent's HTTP command endpoint against several flight-controller sources in turn and
 * checks what reaches the FC. commandsReachTheFc switches mavlink.source through /api/config, from
 * a host-less tcp link to the demo source and then to a UDP FcPeer, and decodes the COMMAND_LONG
 * frames that peer records. timeSyncLocksWithAnsweringFc relies on FcPeer answering the agent's
 * TIMESYNC pings, then sends a request of its own. Each test starts its own agent and destroys it
 * in finally, after closing its peer and dashboard.
 */
package com.zalsatra.agent.fc

import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.http
import com.zalsatra.agent.AgentTestKit.waitUntil
import com.zalsatra.agent.core.AgentState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FcCommandTest {
    /**
     * The value is spliced into the JSON unquoted, so string values must carry their own quotes
     * (as "\"tcp\"") while numbers go in bare.
     */
    private fun setConfig(key: String, value: String) =
        assertEquals(200, http("PUT", "/api/config", """{"key":"$key","value":$value}""").code)
    private fun command(body: String) = http("POST", "/api/command", body).body

    /** POST /api/command builds COMMAND_LONG for the FC; the demo FC's ACK flips the armed state. */
    @Test
    fun commandsReachTheFc() {
        val agent = AgentTestKit.startAgent()
        var fc: FcPeer? = null
        try {
            setConfig("mavlink.source", "\"tcp\"") // no host: no transport
            assertTrue(waitUntil { AgentState.fcSource == "tcp" && !AgentState.transportOpen })
            assertEquals("""{"success":false,"message":"flight controller not connected"}""", command("""{"command":"arm"}"""))

            setConfig("mavlink.source", "\"demo\"")
            assertTrue(waitUntil { AgentState.fcPort == "demo:simulated-flight" && AgentState.mavlinkAlive && AgentState.fcArmed })
            assertEquals("""{"success":true,"message":"disarm command sent"}""", command("""{"command":"disarm"}"""))
            assertTrue(waitUntil { !AgentState.fcArmed && http("GET", "/api/telemetry").body.contains("\"armed\":false") })
            command("""{"command":"command_long","args":[400,1]}""")
            assertTrue(waitUntil { AgentState.fcArmed })

            // The port is set before the source switches to udp, and the peer sends to that same
            // port, so fcPort is expected to read udp:14560.
            setConfig("mavlink.udp_port", "14560")
            setConfig("mavlink.source", "\"udp\"")
            fc = FcPeer.udp(14560)
            assertTrue(waitUntil { AgentState.fcPort == "udp:14560" && AgentState.fcLat == 47.397742 && AgentState.mavlinkAlive })
            for (c in listOf("arm", "disarm_force", "reboot_fc")) command("""{"command":"$c"}""")
            assertEquals("""{"success":true,"message":"COMMAND_LONG 176 sent"}""", command("""{"command":"command_long","args":[176,1,4]}"""))
            // command id, p1, p2 and the target system/component, as the FC gets them
            val want = listOf("400 1.0 0.0 1 1", "400 0.0 21196.0 1 1", "246 1.0 0.0 1 1", "176 1.0 4.0 1 1")
            assertTrue(waitUntil {
                // Offsets follow COMMAND_LONG's little-endian payload: param1 and param2 floats at
                // 0 and 4, the command id short at 28, and the target system and component bytes
                // at 30 and 31; containsAll ignores order and any extra frames.
                val seen = fc.payloads(76).map { p ->
                    val b = FcPeer.le(p)
                    "${b.getShort(28)} ${b.getFloat(0)} ${b.getFloat(4)} ${p[30]} ${p[31]}"
                }
                seen.containsAll(want)
            })
            assertEquals("""{"success":false,"message":"unknown command: fly"}""", command("""{"command":"fly"}"""))
            // A body with no command field gets HTTP 400 rather than a success:false message.
            assertEquals(400, http("POST", "/api/command", "{}").code)
        } finally {
            fc?.close()
            agent.destroy()
        }
    }

    /** TIMESYNC pings each second; an FC that answers locks the sync, shown on the dashboard. FC requests are answered. */
    @Test
    fun timeSyncLocksWithAnsweringFc() {
        val agent = AgentTestKit.startAgent()
        val fc = FcPeer.udp()
        val dash = Dashboard()
        try {
            assertTrue(waitUntil { AgentState.fcTimeSyncLocked && AgentState.fcRttMs > 0 })
            // Until the FC sends a request of its own, every TIMESYNC from the agent is a ping
            // with tc1 = 0.
            assertTrue(fc.payloads(111).all { FcPeer.le(it).getLong(0) == 0L })
            dash.shows("FC Time Sync   : ✅ LOCKED (RTT ")
            // An FC request has tc1 = 0 at offset 0 and ts1 = 4242 at offset 8; the agent's answer
            // must echo 4242 with a nonzero tc1.
            fc.send(fc.frame(111, 34, FcPeer.le(16).putLong(0).putLong(4242)))
            assertTrue(waitUntil { fc.payloads(111).any { FcPeer.le(it).getLong(8) == 4242L && FcPeer.le(it).getLong(0) != 0L } })
        } finally {
            dash.close()
            fc.close()
            agent.destroy()
        }
    }
}
