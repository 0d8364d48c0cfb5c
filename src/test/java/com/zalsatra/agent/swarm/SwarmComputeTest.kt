package com.zalsatra.agent.swarm

import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwarmComputeTest {
    private fun ray(lon: Double, bearing: Double) = """{"lat":47.0,"lon":$lon,"alt":500.0,"bearing":$bearing,"pitch":-10.0,"class":"car"}"""
    private fun rf(id: String, lat: Double, lon: Double, agc: Double) =
        """{"droneId":"$id","lat":$lat,"lon":$lon,"altMsl":500.0,"gnssAgcDb":$agc,"gnssAvgCn0":40.0,"cellSinrDb":5.0,"timestampMs":${System.currentTimeMillis()}}"""

    /** Rays from two drones triangulate a target; jammed peers' rf_telemetry localises the jammer. */
    @Test
    fun peersRaysTriangulateTargetAndRfReportsLocaliseJammer() {
        val agent = AgentTestKit.startAgent()
        try {
            val peer = MeshPeer("peer-a")
            // Two rays of one drone are no fix; its newest ray looks north-east.
            peer.send("ai_target", ray(8.0, 315.0))
            peer.send("ai_target", ray(8.0, 45.0))
            AgentTestKit.waitUntil(1_500) { false }
            assertFalse(AgentState.lastDetectedTargetSummary.contains("47.000682"))
            // A second drone 152 m east looking north-west: the rays meet 107 m out, 19 m lower.
            peer.send("ai_target", ray(8.002, 315.0), src = "peer-b")
            assertTrue(AgentTestKit.waitUntil { AgentState.lastDetectedTargetSummary.contains("CAR at (47.000682, 8.001000) Alt: 481m") })

            // Jammed drones (AGC -20 dB) count; a clean one and one without a fix do not.
            peer.send("rf_telemetry", rf("peer-a", 47.0, 8.0, -20.0))
            peer.send("rf_telemetry", rf("peer-b", 47.0, 8.002, -20.0), src = "peer-b")
            peer.send("rf_telemetry", rf("peer-c", 47.01, 8.01, -2.0), src = "peer-c")
            peer.send("rf_telemetry", rf("peer-d", 0.0, 0.0, -30.0), src = "peer-d")
            assertTrue(AgentTestKit.waitUntil { AgentState.rfDefenseSnapshot.localizedJammers.isNotEmpty() })
            val jammer = AgentState.rfDefenseSnapshot.localizedJammers.single()
            assertEquals("GNSS_L1_L5_JAMMER", jammer.emitterType)
            assertEquals(2, jammer.reportingNodesCount)
            assertEquals(47.0, jammer.estimatedLat, 1e-6)
            assertEquals(8.001, jammer.estimatedLon, 1e-6)
            assertTrue(AgentState.rfDefenseSnapshot.fusedThreatScore >= 30)
        } finally {
            agent.destroy()
        }
    }
}
