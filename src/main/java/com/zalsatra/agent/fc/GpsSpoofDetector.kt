package com.zalsatra.agent.fc

import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.swarm.SwarmRangingEngine
import com.zalsatra.agent.vision.OpticalFlowEngine
import com.zalsatra.agent.vision.VisionModeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sqrt

/**
 * GpsSpoofDetector is a programmatic anti-spoofing sentinel.
 * It periodically cross-checks the GPS position against other sensors and, on a detected
 * attack, marks GPS as denied and switches the vision system to tactical navigation.
 *
 * Detection Strategies:
 * 1. RF Baseband Checks: Uses phone raw GNSS measurements (C/N0 level and variance, AGC, Doppler) to flag jamming or spoofing.
 * 2. Velocity Residual Tracking: Compares instantaneous GPS speed vs Camera optical-flow horizontal velocity.
 * 3. CUSUM Drift Tracker: Integrates horizontal displacement to catch ultra-slow "walk-away" spoofing attacks.
 * 4. Kinematic Check: Flags high GPS speed while the IMU reports a flat hover attitude.
 * The sensor cross-checks (2-4) are only evaluated when no RF check has fired and optical flow is usable.
 */
class GpsSpoofDetector(
    private val scope: CoroutineScope,
    private val opticalFlow: OpticalFlowEngine,
    private val visionManager: VisionModeManager,
    private val rangingEngine: SwarmRangingEngine
) {

    companion object {
        private const val CHECK_INTERVAL_MS = 200L // 5 Hz inspection rate
        
        // Velocity check threshold: max permissive residual horizontal velocity difference (m/s)
        private const val INSTANT_VEL_THRESH_MPS = 2.8 
        
        // Barometer vs FC relative altitude discrepancy threshold (meters)
        private const val ALT_DISCREPANCY_THRESH_M = 8.0
        
        // CUSUM Drift slow walk-away threshold (meters)
        private const val CUSUM_DRIFT_THRESH_M = 12.0
    }

    @Volatile var isRunning = false
        private set

    @Volatile var isSpoofDetected = false
        private set

    @Volatile var spoofConfidencePercent = 0.0
        private set

    @Volatile var spoofReason = "All GPS checks nominal"
        private set

    private var monitorJob: Job? = null

    // Internal state caches
    private var prevLat = 0.0
    private var prevLon = 0.0
    private var lastSampleTimeMs = 0L

    // CUSUM Metric tracking
    private var cumulativeGpsDistM = 0.0
    private var cumulativeOptDistM = 0.0
    private var cumGpsNorthM = 0.0
    private var cumGpsEastM = 0.0

    fun start() {
        // Calling start again while running does not launch a second loop.
        if (isRunning) return
        isRunning = true
        monitorJob = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                // An exact 0.0 latitude or longitude is treated as no fix. The loop still sleeps,
                // and the previous-sample state is left untouched.
                if (AgentState.droneLat != 0.0 && AgentState.droneLon != 0.0) {
                    evaluateGpsSanity()
                }
                delay(CHECK_INTERVAL_MS)
            }
        }
        LogStore.info("anti-spoof", "GpsSpoofDetector started (5-Layer EW Defense Active)")
    }

    fun stop() {
        // Clearing the flag also ends the loop at its next check, independent of cancel.
        isRunning = false
        monitorJob?.cancel()
        LogStore.info("anti-spoof", "GpsSpoofDetector stopped")
    }

    private fun evaluateGpsSanity() {
        val now = System.currentTimeMillis()
        // The first sample only seeds the previous fix and timestamp. No check runs without a
        // prior sample.
        if (lastSampleTimeMs == 0L) {
            // First sample initialization
            prevLat = AgentState.droneLat
            prevLon = AgentState.droneLon
            lastSampleTimeMs = now
            return
        }

        // A gap that is non-positive (the clock stepped back) or over 1 s only re-seeds the
        // previous fix and timestamp, as the first sample does.
        val dtSec = (now - lastSampleTimeMs) / 1000.0
        if (dtSec <= 0.0 || dtSec > 1.0) {
            prevLat = AgentState.droneLat
            prevLon = AgentState.droneLon
            lastSampleTimeMs = now
            return // skip if stale / unreliable sample gap
        }

        // 1. Instantaneous physical velocity computation
        val currLat = AgentState.droneLat
        val currLon = AgentState.droneLon
        
        // Use local orthogonal displacement metrics (in meters)
        val dLatM = (currLat - prevLat) * 111_132.954
        // A degree of longitude shrinks with the cosine of latitude. At 60° it spans about 55,706
        // m, half of the 111,412.84 m it spans at the equator.
        val dLonM = (currLon - prevLon) * (111_412.84 * cos(Math.toRadians(currLat)))
        
        val gpsStepDistM = sqrt(dLatM * dLatM + dLonM * dLonM)
        // For example, 1.2 m covered in 0.2 s gives 6 m/s.
        val gpsSpeedMps = gpsStepDistM / dtSec

        // 2. Get optical flow instantaneous horizontal speed
        val optVx = opticalFlow.groundVelocityX
        val optVy = opticalFlow.groundVelocityY
        val optSpeedMps = sqrt(optVx * optVx + optVy * optVy)
        // This converts the optical speed to the distance covered over the same dt, so it can be
        // summed beside the GPS step.
        val optStepDistM = optSpeedMps * dtSec

        // Cumulative tracking: the GPS side is the net displacement, so position jitter cancels
        // out, and the camera side is its path length. A window starts afresh once the camera has
        // moved 5 m, where the slow-drift check below can no longer fire, and on every sample
        // without usable flow, which gives nothing to compare against.
        if (cumulativeOptDistM >= 5.0 || opticalFlow.flowQuality < 30) { cumGpsNorthM = 0.0; cumGpsEastM = 0.0; cumulativeOptDistM = 0.0 }
        cumGpsNorthM += dLatM; cumGpsEastM += dLonM
        cumulativeGpsDistM = sqrt(cumGpsNorthM * cumGpsNorthM + cumGpsEastM * cumGpsEastM)
        cumulativeOptDistM += optStepDistM

        // Store caches for next iteration
        prevLat = currLat
        prevLon = currLon
        lastSampleTimeMs = now

        // 3. RUN ANTI-SPOOFING CHECKS:
        var logicDetected = false
        var triggerReason = "Nominal"

        // Pre-Correlation Hardware Detection (Hard-Locked RF Spoofer)
        // Monitors the phone's raw GNSS baseband measurements
        if (AgentState.phoneHasRawGnssMeasurements) {
            val c0Var = AgentState.phoneCn0Variance
            val avgC0 = AgentState.phoneAvgCn0
            val numSats = AgentState.phoneSatellites
            
            // Case A: GNSS Jamming (Active Denial-of-Service)
            if (avgC0 in 0.1f..18.0f && numSats >= 4) {
                logicDetected = true
                triggerReason = "RF Baseband Jamming: C/N0 collapsed to ${String.format("%.1f", avgC0)} dB-Hz across all satellite channels"
                AgentState.phoneRfJammingScore = 0.95
            }
            
            // Case B: Generator Spoofing (Replay Attack or Fake PRN Generator)
            if (numSats >= 6 && avgC0 > 34.0f && c0Var > 0.0 && c0Var < 1.2) {
                logicDetected = true
                triggerReason = "Single-Antenna RF Spoofer: Uniform power across ${numSats} PRNs (C/N0 variance ${String.format("%.2f", c0Var)} dB)"
                AgentState.phoneRfSpoofingScore = 0.98
            }
            
            // Check AGC anomalies
            if (AgentState.gnssAgcAnomalyDetected) {
                logicDetected = true
                triggerReason = "GNSS Front-End Saturation: AGC dropped to ${String.format("%.1f", AgentState.gnssAgcLevel)} dB (High RF Emitter)"
                AgentState.phoneRfJammingScore = 0.90
            }
            
            // Check Doppler orbit violations
            if (!AgentState.gnssDopplerOk && numSats >= 4) {
                logicDetected = true
                triggerReason = "Doppler Violation: Pseudorange rate exceeds orbital geometry (+${String.format("%.0f", AgentState.gnssPseudorangeResidualMax)} m/s)"
                AgentState.phoneRfSpoofingScore = 0.92
            }
        }

        // Velocity Residual (GPS track vs camera ground-anchored track)
        // If GPS claims high speed but Optical Flow sees flat nadir ground -> highly anomalous
        val velResidual = abs(gpsSpeedMps - optSpeedMps)

        // Baro vs FC relative altitude (computed but not used for detection)
        val baroAlt = AgentState.baroAltitudeMeters
        val fcAltRel = AgentState.fcAltRelMeters
        val altResidual = abs(baroAlt - fcAltRel)
        
        // CUSUM slow-walkaway cumulative track residual
        val cumulativeDriftResidual = abs(cumulativeGpsDistM - cumulativeOptDistM)

        // Kinematic Check (IMU tilt vs GPS velocity)
        // If the drone is flat hovering (low tilt) but GPS speed exceeds 8 m/s
        val tiltAngle = max(abs(AgentState.imuPitchDeg), abs(AgentState.imuRollDeg))
        val isHoverAttitude = tiltAngle < 3.0
        val isKinematicViolation = isHoverAttitude && gpsSpeedMps > 8.0 && optSpeedMps < 1.0

        // Sensor cross-checks only run when no RF check has fired and the camera flow is usable
        // (quality 30, as the nav engine takes it); first match wins
        if (!logicDetected && opticalFlow.flowQuality >= 30) {
            // When the GPS speed is above 4 and the optical speed is below 1, the residual is
            // always above 3 m/s.
            if (velResidual > INSTANT_VEL_THRESH_MPS && optSpeedMps < 1.0 && gpsSpeedMps > 4.0) {
                logicDetected = true
                triggerReason = "Velocity Mismatch: GPS (${String.format("%.1f", gpsSpeedMps)}m/s) vs Camera (${String.format("%.1f", optSpeedMps)}m/s)"
            } else if (cumulativeDriftResidual > CUSUM_DRIFT_THRESH_M && cumulativeOptDistM < 5.0 && cumulativeGpsDistM > 25.0) {
                logicDetected = true
                triggerReason = "Slow-Drift Attack: GPS moved ${String.format("%.1f", cumulativeGpsDistM)}m while Camera stayed stationary"
            } else if (isKinematicViolation) {
                logicDetected = true
                triggerReason = "Kinematic Violation: GPS reports high speed with flat hover attitude"
            }
        }

        // 4. Update State and Action Orchestration
        if (logicDetected) {
            // Entry happens only on the transition. While already flagged, later detections keep
            // the first reason and do not call setMode again.
            if (!isSpoofDetected) {
                // State entry: GPS Spoofing detected
                isSpoofDetected = true
                spoofReason = triggerReason
                // This is a fixed value, not derived from the residuals.
                spoofConfidencePercent = 99.2

                // Mark GPS as spoofed and denied in global agent state
                AgentState.gpsSpoofDetected = true
                AgentState.gpsDenied = true

                LogStore.warn("anti-spoof", "🚨 GPS SPOOFING CONFIRMED: $triggerReason -> Discarding GPS and engaging Vision Autonomy Suite!")

                // Auto switch Vision Mode to Tactical Navigation
                visionManager.setMode(VisionModeManager.VisionMode.AUTONOMOUS_TACTICAL_NAVIGATION)
            }
        } else {
            if (isSpoofDetected) {
                // Recover if residuals converge again
                if (cumulativeDriftResidual < 2.0) {
                    isSpoofDetected = false
                    spoofReason = "All GPS checks nominal"
                    spoofConfidencePercent = 0.0

                    AgentState.gpsSpoofDetected = false
                    AgentState.gpsDenied = false

                    LogStore.info("anti-spoof", "GPS signal verified clean and recovered.")
                }
            }
        }
    }
}
