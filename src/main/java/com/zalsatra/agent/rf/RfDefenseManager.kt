package com.zalsatra.agent.rf

import android.content.Context
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.rf.fusion.RfThreatEvaluator
import com.zalsatra.agent.rf.fusion.SwarmJammerLocalizer
import com.zalsatra.agent.rf.model.RfDefenseSnapshot
import com.zalsatra.agent.swarm.SwarmMeshRouter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * ## RfDefenseManager
 *
 * Master orchestrator coordinating all passive RF defense inputs:
 * - Drone RF detection.
 * - Local cellular RF analysis.
 * - Swarm distributed jammer localization and threat evaluation.
 */
class RfDefenseManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val meshRouter: SwarmMeshRouter? = null // Passed down to broadcast alerts to swarm
) {
    val droneDetector = RfDroneDetector(context, scope)
    val cellularAnalyzer = CellularRfAnalyzer(context, scope)
    val jammerLocalizer = SwarmJammerLocalizer()
    val threatEvaluator = RfThreatEvaluator()

    @Volatile
    var isRunning: Boolean = false
        private set

    private var fusionJob: Job? = null
    /**
     * Starting at 0 makes the first tick's elapsed time exceed any interval, so the first tick
     * always broadcasts.
     */
    private var lastSwarmBroadcastMs: Long = 0L
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private var previousThreatLevel: String = "CLEAR"

    fun start() {
        if (isRunning) return
        isRunning = true

        droneDetector.start()
        cellularAnalyzer.start()

        // Start fusion coroutine
        startFusionLoop()

        LogStore.info("rf-defense", "RfDefenseManager Master Subsystem Started")
    }

    /** Synchronized with the fusion tick, so a tick in flight never publishes after the reset below. */
    @Synchronized
    fun stop() {
        isRunning = false
        fusionJob?.cancel()
        droneDetector.stop()
        cellularAnalyzer.stop()
        // A default snapshot is published so readers don't keep seeing the last threat after
        // stopping.
        AgentState.rfDefenseSnapshot = RfDefenseSnapshot()
        LogStore.info("rf-defense", "RfDefenseManager Master Subsystem Stopped")
    }

    /**
     * Receives remote swarm peer RF telemetry and records it in the jammer localizer.
     */
    fun onPeerRfTelemetryReceived(senderId: String, payloadJson: String) {
        // Malformed or incompatible peer payloads are dropped silently. Unknown keys are tolerated
        // by the Json config.
        try {
            val peerReport = json.decodeFromString(SwarmJammerLocalizer.PeerRfObservation.serializer(), payloadJson)
            jammerLocalizer.recordObservation(peerReport)
        } catch (_: Throwable) {
            // Swallow invalid P2P messages
        }
    }

    private fun startFusionLoop() {
        fusionJob = scope.launch(Dispatchers.Default) {
            // isRunning is also checked so stop() ends the loop even if the job is not cancelled.
            while (isActive && isRunning) {
                // One failing tick is logged and skipped so the 5 Hz loop keeps running.
                try {
                    executeFusionTick()
                } catch (e: Exception) {
                    LogStore.warn("rf-defense", "Fusion tick error: ${e.message}")
                }
                delay(200) // 5Hz fusion cycle
            }
        }
    }

    @Synchronized
    private fun executeFusionTick() {
        if (!isRunning) return
        // 1. Local telemetry capture
        val localObs = jammerLocalizer.recordSelfObservation()

        // 2. Localize jammer emitters from collected observations
        val emitters = jammerLocalizer.localizeEmitters()

        // 3. Fetch underlying system reports
        val droneReport = droneDetector.getReport()
        val cellularReport = cellularAnalyzer.getReport()

        // 4. Perform fusion evaluation
        val snapshot = threatEvaluator.evaluate(droneReport, cellularReport, emitters)

        // 5. Publish to shared agent state
        AgentState.rfDefenseSnapshot = snapshot

        // 6. Swarm communications (periodic or on escalation to a non-clear level)
        val now = System.currentTimeMillis()
        // Only an escalation to a non-CLEAR level forces an early broadcast. A drop back to CLEAR
        // waits for the regular interval, and previousThreatLevel changes only when a broadcast
        // happens.
        val isThreatChanged = snapshot.overallThreatLevel != previousThreatLevel &&
            snapshot.overallThreatLevel != "CLEAR"
        // With 200 ms ticks and the strict > below, CRITICAL sends about every 1.6 s (8 ticks) and
        // other levels about every 5.2 s (26 ticks).
        val broadcastIntervalMs = if (snapshot.overallThreatLevel == "CRITICAL") 1_500L else 5_000L
        if (isThreatChanged || (now - lastSwarmBroadcastMs) > broadcastIntervalMs) {
            lastSwarmBroadcastMs = now
            previousThreatLevel = snapshot.overallThreatLevel

            // Without a router the timestamp and level still advance, so pacing is identical
            // whether or not messages leave.
            if (meshRouter != null) {
                // Broadcast local RF telemetry to Swarm
                val obsJson = json.encodeToString(SwarmJammerLocalizer.PeerRfObservation.serializer(), localObs)
                meshRouter.send("rf_telemetry", obsJson, "swarm_all")

                // If critical, broadcast the threat snapshot to the swarm
                if (snapshot.overallThreatLevel == "CRITICAL") {
                    val alertJson = json.encodeToString(RfDefenseSnapshot.serializer(), snapshot)
                    meshRouter.send("threat", alertJson, "swarm_all")
                }
            }
        }

        // 7. Maintenance pruning
        jammerLocalizer.pruneStale()
    }
}
