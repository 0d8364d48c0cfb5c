/*
 * Estimates where GNSS and cellular jamming sources sit by pooling RF readings from several
 * drones. Each drone's latest reading, including this device's own, is kept in a concurrent map
 * keyed by drone ID. localizeEmitters keeps readings under 10 seconds old and picks the drones
 * that show degradation in each band. For each band with at least two such drones,
 * computeCentroidEmitter returns a weighted centroid, a radius and a confidence. pruneStale
 * removes old entries as a separate step.
 */
package com.zalsatra.agent.rf.fusion

import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.rf.model.LocalizedJammerEmitter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlin.math.cos
import kotlin.math.sqrt

class SwarmJammerLocalizer {

    @Serializable
    data class PeerRfObservation(
        val droneId: String,
        val lat: Double,
        val lon: Double,
        val altMsl: Double,
        val gnssAgcDb: Double,
        val gnssAvgCn0: Float,
        val cellSinrDb: Double,
        val timestampMs: Long
    )

    /**
     * Keyed by droneId, so a newer reading from the same drone replaces the earlier one.
     */
    private val peerObservations = ConcurrentHashMap<String, PeerRfObservation>()

    fun recordObservation(obs: PeerRfObservation) {
        // Ignore observations with a zero latitude or longitude (no position fix)
        if (obs.lat == 0.0 || obs.lon == 0.0) return
        peerObservations[obs.droneId] = obs
    }

    /**
     * Prefers phone coordinates and falls back to drone coordinates when a phone value is 0.0. The
     * reading is stored only when both coordinates are nonzero, but it is returned either way.
     */
    fun recordSelfObservation(): PeerRfObservation {
        val obs = PeerRfObservation(
            droneId = AgentIdentity.deviceId,
            lat = AgentState.phoneLat.takeIf { it != 0.0 } ?: AgentState.droneLat,
            lon = AgentState.phoneLon.takeIf { it != 0.0 } ?: AgentState.droneLon,
            altMsl = AgentState.continuousAltMsl,
            gnssAgcDb = AgentState.phoneGnssAgcDb,
            gnssAvgCn0 = AgentState.phoneAvgCn0,
            cellSinrDb = AgentState.cellSinr,
            timestampMs = System.currentTimeMillis()
        )
        if (obs.lat != 0.0 && obs.lon != 0.0) {
            peerObservations[obs.droneId] = obs
        }
        return obs
    }

    fun localizeEmitters(): List<LocalizedJammerEmitter> {
        val now = System.currentTimeMillis()
        // Readings exactly 10000 ms old are already excluded because the comparison is strict.
        val activeObs = peerObservations.values.filter { 
            now - it.timestampMs < 10000L && it.lat != 0.0 && it.lon != 0.0 
        }
        
        if (activeObs.size < 2) return emptyList() // Need at least 2 nodes for swarm triangulation

        val localized = mutableListOf<LocalizedJammerEmitter>()

        // Analyze GNSS/GPS L1/L5 Band Jamming
        val gnssAffected = activeObs.filter { it.gnssAgcDb < -12.0 || (it.gnssAvgCn0 in 0.1f..22.0f) }
        // A drone counts as affected when AGC is below -12 dB or average C/N0 lies within 0.1..22.
        // A C/N0 of exactly 0 does not qualify.
        if (gnssAffected.size >= 2) {
            // AGC -20 dB and C/N0 15 give a weight of 2*20 + 30 = 70. Both terms are floored at 1,
            // so every weight is at least 3.
            val emitter = computeCentroidEmitter(gnssAffected, "GNSS_L1_L5_JAMMER") { obs ->
                val agcScore = (-obs.gnssAgcDb).coerceAtLeast(1.0)
                val cn0Score = (45.0 - obs.gnssAvgCn0).coerceAtLeast(1.0)
                2.0 * agcScore + cn0Score
            }
            if (emitter != null) localized.add(emitter)
        }

        // Analyze Cellular Band Jamming / Signal Disruption
        val cellularAffected = activeObs.filter { it.cellSinrDb < 0.0 }
        if (cellularAffected.size >= 2) {
            // Weight is 20 minus SINR, floored at 1; for example, -5 dB gives 25.
            val emitter = computeCentroidEmitter(cellularAffected, "CELLULAR_JAMMER") { obs ->
                (20.0 - obs.cellSinrDb).coerceAtLeast(1.0)
            }
            if (emitter != null) localized.add(emitter)
        }

        return localized
    }

    private fun computeCentroidEmitter(
        nodes: List<PeerRfObservation>,
        type: String,
        powerWeightFunc: (PeerRfObservation) -> Double
    ): LocalizedJammerEmitter? {
        var weightedLatSum = 0.0
        var weightedLonSum = 0.0
        var totalWeight = 0.0

        nodes.forEach { obs ->
            val w = powerWeightFunc(obs)
            weightedLatSum += obs.lat * w
            weightedLonSum += obs.lon * w
            totalWeight += w
        }

        // Both weight functions above give every node at least 1, so this only triggers for an
        // empty list or a weight function that returns non-positive values.
        if (totalWeight <= 0.0) return null
        val estLat = weightedLatSum / totalWeight
        val estLon = weightedLonSum / totalWeight

        // Calculate spatial radius based on the furthest detector
        var maxDist = 15.0
        nodes.forEach { obs ->
            val dLat = (obs.lat - estLat) * 111132.954
            val dLon = (obs.lon - estLon) * (cos(Math.toRadians(estLat)) * 111412.84)
            val dist = sqrt(dLat * dLat + dLon * dLon)
            if (dist > maxDist) maxDist = dist
        }

        // Estimate triangulation confidence (scales with participating peers up to 96%)
        val triangulationConf = (nodes.size.toDouble() * 25.0).coerceIn(40.0, 96.0)

        return LocalizedJammerEmitter(
            type,
            estLat,
            estLon,
            maxDist,
            triangulationConf,
            nodes.size
        )
    }

    // Drops observations older than 30 seconds
    fun pruneStale() {
        val now = System.currentTimeMillis()
        // An entry exactly 30000 ms old survives. This pruning only bounds the map size, because
        // localizeEmitters already skips readings 10 s or older.
        peerObservations.entries.removeIf { now - it.value.timestampMs > 30000L }
    }
}
