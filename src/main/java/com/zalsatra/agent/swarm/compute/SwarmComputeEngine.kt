/*
 * Runs a background loop about once per second that drops old peer data, then estimates an RF
 * emitter position from buffered RF reports and a 3D target position from pairs of optical rays.
 * Peers push data through ingestRfReport and ingestOpticalRay from any thread, while the loop
 * reads copies of the concurrent buffers. Results are published in volatile fields, and the target
 * summary is also written to AgentState. stop ends the loop and clears the buffers and results.
 */
package com.zalsatra.agent.swarm.compute

import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Swarm Compute Engine.
 *
 * Collects RF reports and optical rays (detection camera position + angles)
 * from swarm peers and periodically solves RF jammer locations and target
 * positions by triangulation.
 */
class SwarmComputeEngine(
    private val scope: CoroutineScope,
    private val localDroneId: String = AgentIdentity.deviceId
) {
    private var computeJob: Job? = null
    
    @Volatile
    var isRunning = false
        private set

    @Volatile
    var latestTarget: TargetRayTriangulator.TriangulatedTarget3D? = null
        private set

    @Volatile
    var latestThreat: JammerMultilaterator.TriangulatedThreat? = null
        private set

    // Active local buffers
    private val rfReports = CopyOnWriteArrayList<JammerMultilaterator.RfReport>()
    /**
     * Keyed by droneId, so each peer keeps only its latest ray and a newer one replaces it.
     */
    private val opticalRays = ConcurrentHashMap<String, TargetRayTriangulator.OpticalRay>()

    fun start() {
        // Returning early on a repeated call keeps a single solve loop running.
        if (isRunning) return
        isRunning = true
        
        computeJob = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                // Any exception from a step is swallowed, so a bad round skips the later steps but
                // still reaches the delay and the loop continues.
                runCatching {
                    pruneStaleData()
                    solveThreats()
                    solveTargets()
                }
                delay(1000) // Solve at 1 Hz
            }
        }
        LogStore.info("swarm-compute", "SwarmComputeEngine active (Decentralized edge compute running)")
    }

    fun stop() {
        isRunning = false
        computeJob?.cancel()
        rfReports.clear()
        opticalRays.clear()
        latestTarget = null
        latestThreat = null
        LogStore.info("swarm-compute", "SwarmComputeEngine stopped")
    }

    fun ingestRfReport(report: JammerMultilaterator.RfReport) {
        rfReports.add(report)
    }

    fun ingestOpticalRay(ray: TargetRayTriangulator.OpticalRay) {
        opticalRays[ray.droneId] = ray
    }

    private fun solveThreats() {
        // A copy is solved, so reports added meanwhile wait for the next round; a null result
        // keeps the previous threat.
        val threat = JammerMultilaterator.solveEmitterLocation(rfReports.toList())
        if (threat != null) {
            latestThreat = threat
            LogStore.warn("swarm-compute", "🎯 Swarm Triangulated RF Jammer at (" +
                "${"%.6f".format(threat.estimatedLat)}, ${"%.6f".format(threat.estimatedLon)}) " +
                "±${threat.uncertaintyRadiusMeters.toInt()}m (Confidence: ${(threat.confidenceScore * 100).toInt()}%)")
        }
    }

    private fun solveTargets() {
        val rays = opticalRays.values.toList()
        if (rays.size < 2) return
        
        // With n rays up to n(n-1)/2 pairs are tried in index order, e.g. 4 rays give 6 pairs; if
        // none misses by under 15 m, latestTarget keeps its older value.
        for (i in 0 until rays.size - 1) {
            for (j in i + 1 until rays.size) {
                val t = TargetRayTriangulator.intersectRays(rays[i], rays[j])
                if (t != null && t.missDistanceMeters < 15.0) {
                    latestTarget = t
                    AgentState.lastDetectedTargetSummary = "🎯 3D Triangulated ${t.targetClass.uppercase()} at " +
                        "(${"%.6f".format(t.lat)}, ${"%.6f".format(t.lon)}) Alt: ${t.altMsl.toInt()}m MSL (Miss: ${"%.1f".format(t.missDistanceMeters)}m)"
                    return // First close-enough intersection wins
                }
            }
        }
    }

    private fun pruneStaleData() {
        val now = System.currentTimeMillis()
        // Reports expire after 10 s and rays after 5 s, e.g. a report stamped 12000 ms ago is
        // removed.
        rfReports.removeAll { now - it.timestampMs > 10_000L }
        opticalRays.entries.removeIf { now - it.value.timestampMs > 5_000L }
    }
}
