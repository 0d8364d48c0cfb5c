/*
 * Tests the RF defence pipeline through Robolectric shadows of telephony, location and Wi-Fi. The
 * main test starts the agent with a healthy serving cell and checks the calm state: rf_telemetry
 * sent to a mesh peer about every 5 s, no threat sent out, and an incoming threat logged. It then
 * injects a drone-vendor Wi-Fi scan result, a collapsed cell SINR and saturated GNSS AGC, and
 * checks for a CRITICAL snapshot with score 100, a threat broadcast and rf_telemetry at about
 * 1.5–2 s intervals. Two smaller tests cover an unavailable RSRP value in `CellularRfAnalyzer` and
 * a phone spoofing score on its own in `RfThreatEvaluator`.
 */
package com.zalsatra.agent.rf

import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.rf.fusion.RfThreatEvaluator
import com.zalsatra.agent.rf.model.CellularReport
import com.zalsatra.agent.rf.model.DroneDetectionReport
import com.zalsatra.agent.swarm.MeshPeer
import com.zalsatra.agent.swarm.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowScanResult

@RunWith(RobolectricTestRunner::class)
class RfDefenseTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds one registered LTE serving cell with TAC 1234, CI 77, EARFCN 1300 and RSRP -80 dBm.
     * Only the SINR (rssnr) changes between calls. The expected summary names EARFCN 1300 as "B3
     * (1800MHz)".
     */
    private fun servingCell(sinr: Int) = listOf(CellInfoLteBuilder.newBuilder().setRegistered(true)
        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(1234).setCi(77).setEarfcn(1300).build())
        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-80).setRssnr(sinr).build())
        .build())

    /**
     * A GNSS measurements event with a single measurement that carries only an AGC level in dB.
     */
    private fun gnssAgc(db: Double) = GnssMeasurementsEvent.Builder()
        .setMeasurements(GnssMeasurement().apply { setAutomaticGainControlLevelInDb(db) }).build()

    /** Timestamps (ms) of the agent's rf_telemetry envelopes that [peer] received. */
    private fun rfTimes(peer: MeshPeer) = peer.of("rf_telemetry", AgentIdentity.deviceId)
        .map { Regex("\"timestampMs\":(\\d+)").find(it.str("payload"))!!.groupValues[1].toLong() }

    /** A drone OUI, a collapsing cell SINR and GNSS AGC saturation make a CRITICAL snapshot and faster mesh alerts. */
    @Test
    fun droneOuiCellJammingAndGnssAgcRaiseThreatAndMeshAlerts() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // The healthy cell (SINR 15) is set before the agent starts, so its first cellular reading
        // is already clean.
        telephony.setAllCellInfo(servingCell(15))
        val agent = AgentTestKit.startAgent()
        try {
            val peer = MeshPeer("peer-a")
            peer.send("threat", "spoofer seen")
            assertTrue(AgentTestKit.waitUntil(12_000) { rfTimes(peer).size >= 2 })
            val clearGap = rfTimes(peer).let { it[1] - it[0] }
            // Consecutive clear-state rf_telemetry messages are expected about 5 s apart, so a gap
            // of 4.5–6.5 s passes.
            assertTrue("clear gap $clearGap", clearGap in 4_500..6_500)
            // While the RF picture is clear, the agent sends no threat envelope of its own to the
            // peer.
            assertTrue(peer.of("threat", AgentIdentity.deviceId).isEmpty())
            assertTrue(AgentState.rfDefenseSnapshot.cellular.summary.contains("EXCELLENT (B3 (1800MHz) | RSRP -80dBm"))
            // The peer's "threat" message sent earlier must show up in the log as a critical swarm
            // threat naming peer-a.
            assertTrue(LogStore.query(null, 2000).any { it.str("message").contains("CRITICAL SWARM THREAT FROM peer-a: spoofer seen") })

            shadowOf(app.getSystemService(WifiManager::class.java))
                .setScanResults(listOf(ShadowScanResult.newInstance("MAVIC-X", "60:60:1f:12:34:56", "", -50, 2437)))
            // The SINR drops from 15 to -10 and the AGC level is -20 dB. Together with the drone
            // target, these are the three inputs that should give CRITICAL.
            telephony.setAllCellInfo(servingCell(-10))
            location.sendGnssMeasurementsEvent(gnssAgc(-20.0))
            // The test waits for both the cellular and the drone part of the snapshot, because
            // they can update at different times.
            assertTrue(AgentTestKit.waitUntil { AgentState.rfDefenseSnapshot.cellular.isJammingActive && AgentState.rfDefenseSnapshot.droneRf.targets.isNotEmpty() })
            val snapshot = AgentState.rfDefenseSnapshot
            assertEquals("DJI Innovations", snapshot.droneRf.targets.single().vendor)
            assertTrue(snapshot.gnss.jammingDetected)
            assertEquals("CRITICAL", snapshot.overallThreatLevel)
            assertEquals(100, snapshot.fusedThreatScore)

            assertTrue(AgentTestKit.waitUntil { peer.of("threat", AgentIdentity.deviceId).isNotEmpty() })
            assertTrue(peer.of("threat", AgentIdentity.deviceId).first().str("payload").contains("\"overallThreatLevel\":\"CRITICAL\""))
            val seen = rfTimes(peer).size
            assertTrue(AgentTestKit.waitUntil { rfTimes(peer).size >= seen + 2 })
            // Only the newest two timestamps are compared, so the older 5 s gaps are left out. The
            // 1.3–2.1 s window marks the faster cadence under a critical threat.
            val criticalGap = rfTimes(peer).takeLast(2).let { it[1] - it[0] }
            assertTrue("critical gap $criticalGap", criticalGap in 1_300..2_100)
        } finally {
            // A -2 dB AGC event is sent before the agent is destroyed, so -20 dB is not the last
            // GNSS reading left behind.
            location.sendGnssMeasurementsEvent(gnssAgc(-2.0))
            agent.destroy()
        }
    }

    /** A modem reporting RSRP as unavailable (Int.MAX_VALUE) gives no signal reading, not an EXCELLENT one. */
    @Test
    fun unavailableRsrpIsNoReading() {
        // `CellInfo.UNAVAILABLE` is `Int.MAX_VALUE`. A naive dBm reading would treat that as a
        // very strong signal.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(1234).setCi(77).setEarfcn(1300).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(CellInfo.UNAVAILABLE).setRssnr(12).build())
            .build()))
        // Clearing the shared field means the wait below can only pass on a value written by this
        // analyzer.
        AgentState.cellServingInfo = ""
        // The analyzer runs on its own Default-dispatcher scope without the full agent, and
        // `stop()` in finally ends it.
        val cells = CellularRfAnalyzer(app, CoroutineScope(Dispatchers.Default)).apply { start() }
        try {
            assertTrue(AgentTestKit.waitUntil { AgentState.cellServingInfo != "" })
            // With no usable RSRP, the expected result is the "No Cellular Lock" text and an RSRP
            // of -140, not a reading built from the sentinel.
            assertEquals("No Cellular Lock -140", "${AgentState.cellServingInfo} ${AgentState.cellRsrp}")
        } finally {
            cells.stop()
        }
    }

    /** A phone RF spoofing score alone (no spoof flag, AGC and integrity fine) shows as spoofing, not as verified nominal. */
    @Test
    fun phoneSpoofingScoreShowsInGnssSummary() {
        // `phoneRfSpoofingScore` lives in shared AgentState, so the finally block sets it back to
        // 0.0 for later tests.
        AgentState.phoneRfSpoofingScore = 0.9
        try {
            // With empty drone and cellular reports and no peer reports, only the spoofing score
            // can make the GNSS verdict.
            val gnss = RfThreatEvaluator().evaluate(DroneDetectionReport(), CellularReport(), emptyList()).gnss
            assertEquals("true 🚨 GNSS SPOOFING DETECTED", "${gnss.spoofingDetected} ${gnss.summary}")
        } finally {
            AgentState.phoneRfSpoofingScore = 0.0
        }
    }
}
