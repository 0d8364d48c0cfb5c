/*
 * Fuses drone, cellular, localized-jammer and GNSS evidence into one RF defense snapshot. GNSS
 * readings come from the shared AgentState rather than from parameters, so the result reflects
 * that state at call time. The weighted points are summed, capped and mapped to a threat level.
 */
package com.zalsatra.agent.rf.fusion

import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.rf.model.CellularReport
import com.zalsatra.agent.rf.model.DroneDetectionReport
import com.zalsatra.agent.rf.model.GnssIntegrityReport
import com.zalsatra.agent.rf.model.LocalizedJammerEmitter
import com.zalsatra.agent.rf.model.RfDefenseSnapshot

class RfThreatEvaluator {

    fun evaluate(
        droneReport: DroneDetectionReport,
        cellularReport: CellularReport,
        localizedJammers: List<LocalizedJammerEmitter>
    ): RfDefenseSnapshot {
        // A phone score of exactly 0.5 does not count; only values above it do.
        val combinedJamming = AgentState.phoneRfJammingScore > 0.5 || AgentState.gnssAgcAnomalyDetected
        val combinedSpoofing = AgentState.gpsSpoofDetected || AgentState.phoneRfSpoofingScore > 0.5

        // Branch order sets priority: spoofing outranks AGC saturation, which outranks integrity
        // below 70, so only the top condition reaches the summary.
        val statusMsg = when {
            combinedSpoofing -> "🚨 GNSS SPOOFING DETECTED"
            AgentState.gnssAgcAnomalyDetected -> "🚨 RF FRONT-END SATURATED (${String.format("%.1f", AgentState.gnssAgcLevel)}dB)"
            AgentState.gnssIntegrityScore < 70 -> "⚠️ GNSS Carrier Degraded (${AgentState.gnssIntegrityScore}%)"
            else -> "🛡️ Dual-Band L1/L5 Verified Nominal (${AgentState.gnssIntegrityScore}%)"
        }

        val gnssReport = GnssIntegrityReport(
            integrityScore = AgentState.gnssIntegrityScore,
            agcLevelDb = AgentState.gnssAgcLevel,
            isAgcNominal = !AgentState.gnssAgcAnomalyDetected,
            isCarrierPhaseValid = AgentState.gnssCarrierPhaseOk,
            isCrossFreqL1L5Valid = AgentState.gnssCrossFreqOk,
            isDopplerConsistent = AgentState.gnssDopplerOk,
            l5SatCount = AgentState.gnssL5SatCount,
            maxDopplerResidualMps = AgentState.gnssPseudorangeResidualMax,
            jammingDetected = combinedJamming,
            spoofingDetected = combinedSpoofing,
            summary = statusMsg
        )

        // Engine Threat Scoring Calculation (0-100)
        var score = 0
        if (droneReport.targets.isNotEmpty()) {
            // Only the strongest target's smoothed RSSI counts, whatever the number of targets;
            // for example, -70 dBm adds 35.
            val maxRssi = droneReport.targets.maxOf { it.smoothedRssi }
            if (maxRssi > -60.0) score += 50
            else if (maxRssi > -75.0) score += 35
            else score += 20
        }

        // Spoofing and jamming are exclusive here, so GNSS adds at most 45.
        if (gnssReport.spoofingDetected) score += 45
        else if (gnssReport.jammingDetected) score += 40

        if (cellularReport.isJammingActive) score += 25
        if (cellularReport.isRogueBtsAnomaly) score += 20

        if (localizedJammers.isNotEmpty()) score += 30

        // The raw sum can reach 170 (50+45+25+20+30), so it is capped at 100.
        val finalScore = score.coerceIn(0, 100)
        // For example, one drone at -80 dBm (20) plus cellular jamming (25) gives 45, which is
        // ELEVATED.
        val threatLevel = when {
            finalScore >= 60 -> "CRITICAL"
            finalScore >= 25 -> "ELEVATED"
            else -> "CLEAR"
        }

        return RfDefenseSnapshot(
            timestampMs = System.currentTimeMillis(),
            overallThreatLevel = threatLevel,
            fusedThreatScore = finalScore,
            gnss = gnssReport,
            droneRf = droneReport,
            cellular = cellularReport,
            localizedJammers = localizedJammers
        )
    }
}
