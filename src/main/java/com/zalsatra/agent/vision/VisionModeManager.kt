package com.zalsatra.agent.vision

import android.content.Context
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ThermalThrottlingManager
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.video.LocalVideoRecorder
import com.zalsatra.agent.video.VideoPipeline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Starts and stops the vision engines according to the selected mode,
 * with altitude-based engine handoff in autonomous navigation.
 */
class VisionModeManager(
    private val context: Context,
    private val router: MavlinkRouter,
    val video: VideoPipeline,
    val visionFpv: VisionEngine,
    val visionDown: VisionEngine,
    val recorder: LocalVideoRecorder,
    val opticalFlow: OpticalFlowEngine,
    val mapMatching: MapMatchingEngine,
    val precisionLanding: PrecisionLandingEngine,
    val vio: VioEngine,
    private val scope: CoroutineScope,
    private val thermalGovernor: ThermalThrottlingManager? = null
) {
    enum class VisionMode {
        AUTONOMOUS_TACTICAL_NAVIGATION, // Altitude-based Map-Matching / Optical-Flow / Precision Landing
        STREAM_AND_RECORD,              // Video recording only.
        AI_DETECTION_AND_GEO_LOC,       // Detection on both cameras, with recording.
        OPTICAL_FLOW,                   // Explicit optical flow.
        MAP_MATCHING,                   // Explicit map-matching.
        PRECISION_LANDING,              // Explicit precision tag landing.
        VIO_SLAM                        // Visual Inertial Odometry / SLAM.
    }

    /**
     * Read from the supervisor coroutine and the thermal listener, so writes must be visible
     * across threads.
     */
    @Volatile
    var currentMode: VisionMode = VisionMode.STREAM_AND_RECORD
        private set

    private var altitudeSupervisorJob: Job? = null
    private var activeSubEngine: String = "WHEP Stream Ready"
    @Volatile private var isThrottled = false

    init {
        thermalGovernor?.addListener { tier ->
            when (tier) {
                ThermalThrottlingManager.ThermalTier.HOT,
                ThermalThrottlingManager.ThermalTier.CRITICAL -> {
                    // Repeated HOT or CRITICAL notifications stop the engines only once.
                    if (!isThrottled) {
                        isThrottled = true
                        LogStore.warn("vision-manager", "Thermal pressure high ($tier) -> Pausing heavy optical compute; Pure Dual-INS active")
                        visionFpv.stop()
                        visionDown.stop()
                        mapMatching.stop()
                        opticalFlow.stop()
                        // Recording keeps running while throttled.
                        activeSubEngine = "Thermal Throttled (Pure INS Active)"
                    }
                }
                ThermalThrottlingManager.ThermalTier.NORMAL,
                ThermalThrottlingManager.ThermalTier.WARM -> {
                    // This calls applyMode rather than setMode, because setMode returns early when
                    // the mode is unchanged.
                    if (isThrottled) {
                        isThrottled = false
                        LogStore.info("vision-manager", "Thermal normalized ($tier) -> Resuming vision mode $currentMode")
                        // Re-trigger the current vision mode to restart its engines
                        applyMode(currentMode)
                    }
                }
            }
        }
    }

    /**
     * Evaluates the altitude-based engine handoff every 500 ms while in autonomous navigation mode.
     */
    fun startAltitudeSupervisor() {
        // A second call while the loop runs would otherwise launch a duplicate supervisor.
        if (altitudeSupervisorJob?.isActive == true) return
        altitudeSupervisorJob = scope.launch(Dispatchers.Default) {
            while (isActive) {
                if (currentMode == VisionMode.AUTONOMOUS_TACTICAL_NAVIGATION) {
                    evaluateAltitudeHandoff()
                }
                // Handoff can lag an altitude change by up to 500 ms.
                delay(500)
            }
        }
    }

    @Synchronized
    private fun evaluateAltitudeHandoff() {
        // A tick that saw the old mode, or one while thermally throttled, changes no engines.
        if (currentMode != VisionMode.AUTONOMOUS_TACTICAL_NAVIGATION || isThrottled) return
        // Prefers the flight-controller relative altitude, but below 0.5 m it falls back to
        // barometric altitude; a reading of 0.3 m uses the baro value.
        val currentAltM = if (AgentState.fcAltRelMeters > 0.5) AgentState.fcAltRelMeters else AgentState.baroAltitudeMeters
        
        // At 50 m or above this uses map matching. Below 15 m in landing phase with a locked tag
        // it uses precision landing; without a lock it uses optical flow while precision landing
        // searches for the tag. Otherwise it uses optical flow, as at 30 m, or at 10 m outside
        // landing phase.
        if (currentAltM >= 50.0) {
            // The label doubles as handoff state, so engines are restarted only when the band
            // changes, not on every 500 ms tick.
            if (activeSubEngine != "Satellite Map Matching (≥50m)") {
                activeSubEngine = "Satellite Map Matching (≥50m)"
                opticalFlow.stop()
                precisionLanding.stop()
                mapMatching.start(video)
                recorder.start(video)
                LogStore.info("vision-manager", "Altitude ${"%.1f".format(currentAltM)}m ≥ 50m -> Engaged Satellite Map Matching")
            }
        } else if (currentAltM < 15.0 && AgentState.isLandingPhase) {
            // Check if tag is locked to engage high-fidelity precision landing
            val fix = precisionLanding.currentFix
            // Without a locked tag fix, precision landing is not engaged, even when low and
            // landing, but its engine runs so that it can find the tag.
            if (fix != null && fix.isLocked) {
                if (activeSubEngine != "AprilTag Precision Landing (<15m)") {
                    activeSubEngine = "AprilTag Precision Landing (<15m)"
                    mapMatching.stop()
                    // Optical flow keeps running beside precision landing as a fallback track.
                    opticalFlow.start(video) // Maintain fallback optical flow track
                    precisionLanding.start(video) // Use onboard precision engine
                    recorder.start(video)
                    LogStore.info("vision-manager", "Altitude ${"%.1f".format(currentAltM)}m < 15m & AprilTag Locked -> Engaged Precision Landing")
                }
            } else {
                // If in landing phase but tag is not locked, fall back to Optical Flow and let the
                // precision landing engine search for the tag (the lock comes only from it)
                if (activeSubEngine != "Optical Flow + Tag Search (<15m)") {
                    activeSubEngine = "Optical Flow + Tag Search (<15m)"
                    mapMatching.stop()
                    precisionLanding.start(video)
                    opticalFlow.start(video)
                    recorder.start(video)
                    LogStore.info("vision-manager", "Altitude ${"%.1f".format(currentAltM)}m < 50m -> Engaged Optical Flow Hover")
                }
            }
        } else {
            // 15 <= alt < 50, or <15 but not in landing phase -> Default to Optical Flow
            if (activeSubEngine != "Optical Flow (<50m)") {
                activeSubEngine = "Optical Flow (<50m)"
                mapMatching.stop()
                precisionLanding.stop()
                opticalFlow.start(video)
                recorder.start(video)
                LogStore.info("vision-manager", "Altitude ${"%.1f".format(currentAltM)}m < 50m -> Engaged Optical Flow Hover")
            }
        }
    }

    /**
     * Switch the operational mode and restart pipelines accordingly.
     */
    fun setMode(mode: VisionMode) {
        // Re-selecting the active mode does nothing; applyMode is the path that forces a restart.
        if (currentMode == mode) return
        applyMode(mode)
    }

    // Stops all engines and starts the ones of the given mode, even if it is already the current mode.
    // While thermally throttled, the heavy engines stay off until the tier drops again.
    @Synchronized
    fun applyMode(mode: VisionMode) {
        LogStore.info("vision-manager", "Switching vision mode: $currentMode -> $mode")
        // The mode is published before engines restart, so the supervisor and thermal listener see
        // the new mode.
        currentMode = mode

        // 1. Stop all active engines
        visionFpv.stop()
        visionDown.stop()
        recorder.stop()
        opticalFlow.stop()
        mapMatching.stop()
        precisionLanding.stop()
        vio.stop()
        
        // Clearing the label ensures no handoff branch matches it, so the next altitude evaluation
        // always starts its engines.
        activeSubEngine = ""

        // 2. Enable pipelines according to the mode
        when (mode) {
            VisionMode.AUTONOMOUS_TACTICAL_NAVIGATION -> {
                // The engine is picked immediately instead of waiting for the next supervisor
                // tick.
                evaluateAltitudeHandoff()
            }
            VisionMode.STREAM_AND_RECORD -> {
                recorder.start(video)
            }
            VisionMode.AI_DETECTION_AND_GEO_LOC -> {
                if (!isThrottled) visionFpv.start(video)
                if (!isThrottled) visionDown.start(video)
                recorder.start(video)
            }
            VisionMode.OPTICAL_FLOW -> {
                if (!isThrottled) opticalFlow.start(video)
            }
            VisionMode.MAP_MATCHING -> {
                if (!isThrottled) mapMatching.start(video)
            }
            VisionMode.PRECISION_LANDING -> {
                precisionLanding.start(video)
            }
            VisionMode.VIO_SLAM -> {
                vio.start(video)
            }
        }
    }

    fun getActiveSubEngineSummary(): String {
        return activeSubEngine
    }
}
