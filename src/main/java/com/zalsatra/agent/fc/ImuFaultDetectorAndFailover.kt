package com.zalsatra.agent.fc

import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * ImuFaultDetectorAndFailover
 *
 * Continuously cross-verifies the Primary (FC) and Secondary (Phone) IMUs.
 * Tracks divergence, sensor freeze/stuck exceptions, NaN samples and implausible rate spikes.
 * Automatically manages IMU Failover: in the event of a Primary Hardware Failure,
 * it shifts the active flight reference to the transformed Secondary Phone IMU.
 */
class ImuFaultDetectorAndFailover(private val scope: CoroutineScope) {

    private var monitorJob: Job? = null

    @Volatile
    var isRunning = false
        private set

    // Sensor freeze tracking counts
    private var fcFreezeCount = 0
    private var phoneFreezeCount = 0

    // Last sample reference for delta rate evaluation
    private var lastFcRoll = 0.0
    private var lastFcPitch = 0.0
    private var lastFcYaw = 0.0
    private var lastFcUpdateMs = 0L

    private var lastPhoneRoll = 0.0
    private var lastPhonePitch = 0.0
    private var lastPhoneYaw = 0.0
    private var lastPhoneUpdateMs = 0L

    companion object {
        /**
         * The freeze window and the rate limit are both computed from this interval, so changing
         * it changes both.
         */
        private const val CHECK_INTERVAL_MS = 50L
        private const val MAX_PLAUSIBLE_RATE_DEG_S = 1200.0
        private const val DIVERGENCE_THRESHOLD_DEG = 25.0
    }

    fun start() {
        // A second start() while running does nothing, so only one monitor job exists.
        if (isRunning) return
        isRunning = true
        monitorJob = scope.launch(Dispatchers.Default) {
            // Checking isRunning lets stop() end the loop even before cancellation lands.
            // Swallowing errors keeps one failed tick from ending the monitor.
            while (isActive && isRunning) {
                try {
                    evaluateImuHealthAndSelectSource()
                } catch (t: Throwable) {
                    // Suppress monitor exception
                }
                delay(CHECK_INTERVAL_MS)
            }
        }
        LogStore.info("imu-failover", "ImuFaultDetectorAndFailover started (Primary FC + Hot Standby Secondary Phone active)")
    }

    fun stop() {
        isRunning = false
        monitorJob?.cancel()
        LogStore.info("imu-failover", "ImuFaultDetectorAndFailover stopped")
    }

    private fun evaluateImuHealthAndSelectSource() {
        val nowMs = System.currentTimeMillis()
        
        val fcRoll = AgentState.fcImuRollDeg
        val fcPitch = AgentState.fcImuPitchDeg
        // A heading of exactly 0.0 counts as absent and falls back to the IMU yaw. A true north
        // heading therefore reads from fcImuYawDeg.
        val fcYaw = if (AgentState.fcHeadingDeg != 0.0) AgentState.fcHeadingDeg else AgentState.fcImuYawDeg

        // Link alive check
        val fcSampleActive = AgentState.fcConnected && AgentState.mavlinkAlive

        // An exact 0.0 on any phone axis falls back to the imuRollDeg and similar values, axis by
        // axis, so one sample can mix both sources.
        val phoneRoll = if (AgentState.phoneImuRollDeg != 0.0) AgentState.phoneImuRollDeg else AgentState.imuRollDeg
        val phonePitch = if (AgentState.phoneImuPitchDeg != 0.0) AgentState.phoneImuPitchDeg else AgentState.imuPitchDeg
        val phoneYaw = if (AgentState.phoneImuYawDeg != 0.0) AgentState.phoneImuYawDeg else AgentState.imuYawDeg

        // 1. Evaluate Primary (FC) Health
        var primaryHealthy = true
        var primaryFaultReason = ""

        if (!fcSampleActive) {
            primaryHealthy = false
            primaryFaultReason = "MAVLink Link Offline"
        } else if (fcRoll.isNaN() || fcPitch.isNaN() || fcYaw.isNaN()) {
            primaryHealthy = false
            primaryFaultReason = "FC IMU NaN / Float Exception"
        } else {
            // Stuck/Frozen check
            if (AgentState.fcArmed && fcRoll == lastFcRoll && fcPitch == lastFcPitch && fcYaw == lastFcYaw) {
                fcFreezeCount++
                if (fcFreezeCount > 40) { // ~2 seconds at 50ms loop tick
                    primaryHealthy = false
                    primaryFaultReason = "FC IMU Sensor Stuck/Frozen"
                }
            } else {
                fcFreezeCount = 0
            }

            // Plausible temporal rate spike
            val deltaPitch = abs(fcPitch - lastFcPitch) / (CHECK_INTERVAL_MS / 1000.0)
            // Roll spans ±180°, so its change is wrapped to [-180, 180): 179° to -179° is 2°.
            val deltaRoll = abs((fcRoll - lastFcRoll + 540) % 360 - 180) / (CHECK_INTERVAL_MS / 1000.0)
            // The rate uses the fixed 50 ms tick, not the measured time between samples, so
            // 1200°/s means a jump of more than 60° between ticks. The previous values start at
            // 0.0, so a first armed sample above 60° of pitch or roll is flagged.
            if (deltaPitch > MAX_PLAUSIBLE_RATE_DEG_S || deltaRoll > MAX_PLAUSIBLE_RATE_DEG_S) {
                primaryHealthy = false
                primaryFaultReason = "FC Gyro Erratic Spike (>1200°/s)"
            }
        }

        // The previous values are stored even when the sample was offline, NaN or flagged, so the
        // next tick compares against this sample.
        lastFcPitch = fcPitch
        lastFcRoll = fcRoll
        lastFcYaw = fcYaw

        // 2. Evaluate Secondary (Phone) Health
        var secondaryHealthy = true
        var secondaryFaultReason = ""

        if (phoneRoll.isNaN() || phonePitch.isNaN() || phoneYaw.isNaN()) {
            secondaryHealthy = false
            secondaryFaultReason = "Phone IMU NaN / Float Exception"
        } else {
            // Stuck check
            if (AgentState.fcArmed && phoneRoll == lastPhoneRoll && phonePitch == lastPhonePitch && phoneYaw == lastPhoneYaw) {
                phoneFreezeCount++
                if (phoneFreezeCount > 40) {
                    secondaryHealthy = false
                    secondaryFaultReason = "Phone IMU Sensor Stuck/Frozen"
                }
            } else {
                phoneFreezeCount = 0
            }

            // Plausible spike
            val deltaPitch = abs(phonePitch - lastPhonePitch) / (CHECK_INTERVAL_MS / 1000.0)
            val deltaRoll = abs((phoneRoll - lastPhoneRoll + 540) % 360 - 180) / (CHECK_INTERVAL_MS / 1000.0)
            if (deltaPitch > MAX_PLAUSIBLE_RATE_DEG_S || deltaRoll > MAX_PLAUSIBLE_RATE_DEG_S) {
                secondaryHealthy = false
                secondaryFaultReason = "Phone Gyro Erratic Spike (>1200°/s)"
            }
        }

        lastPhonePitch = phonePitch
        lastPhoneRoll = phoneRoll
        lastPhoneYaw = phoneYaw

        // Transform Phone IMU values using the Extrinsic Calibration if locked
        val calib = AgentState.extrinsicCalibration
        // Without a locked calibration, the raw phone axes are used for the divergence check and
        // for failover.
        val (transPhoneRoll, transPhonePitch, transPhoneYaw) = if (calib != null && calib.isLocked) {
            calib.transformPhoneToFc(phoneRoll, phonePitch, phoneYaw)
        } else {
            Triple(phoneRoll, phonePitch, phoneYaw)
        }

        // 3. Cross-Verify Parity Divergence if both sensors are technically alive but may be lying
        if (primaryHealthy && secondaryHealthy && AgentState.fcArmed) {
            val deltaPitch = abs(fcPitch - transPhonePitch)
            val deltaRoll = abs((fcRoll - transPhoneRoll + 540) % 360 - 180)

            if (deltaPitch > DIVERGENCE_THRESHOLD_DEG || deltaRoll > DIVERGENCE_THRESHOLD_DEG) {
                // Determine which one lies based on the actual vertical rate
                val climbRate = AgentState.fcClimbRate
                
                // The FC is blamed only when the climb rate contradicts its pitch sign and the
                // phone agrees with the climb. Every other divergence marks the phone unhealthy.
                if (climbRate > 1.5 && fcPitch < -20.0 && transPhonePitch > 0.0) {
                    // Climbing steeply with FC reporting forward-dive, Phone says climbing upwards.
                    // Phone is correct, FC is lying
                    primaryHealthy = false
                    primaryFaultReason = "FC Attitude Diverged from Flight Dynamics"
                } else if (climbRate < -1.5 && fcPitch > 20.0 && transPhonePitch < 0.0) {
                    // Dropping fast with FC reporting climb, Phone says drop.
                    // Phone is correct, FC is lying
                    primaryHealthy = false
                    primaryFaultReason = "FC Attitude Diverged from Flight Dynamics"
                } else {
                    // Unverified divergence, but presume phone has higher failure tendency (vibration) than FC
                    secondaryHealthy = false
                    secondaryFaultReason = "Phone IMU Parity Divergence (>25°)"
                }
            }
        }

        // Update State Trackers
        AgentState.primaryImuHealthy = primaryHealthy
        AgentState.secondaryImuHealthy = secondaryHealthy

        // 4. Automatic IMU SOURCE FAILOVER ARBITRATION LOGIC
        if (primaryHealthy) {
            AgentState.activeImuSource = AgentState.ActiveImuSource.PRIMARY_FC
            AgentState.activeAttitudeRollDeg = fcRoll
            AgentState.activeAttitudePitchDeg = fcPitch
            AgentState.activeAttitudeYawDeg = fcYaw
            AgentState.imuFaultDiagnostic = if (secondaryHealthy) {
                "All IMUs Nominal (Primary Active)"
            } else {
                "Primary Active (Secondary Fault: $secondaryFaultReason)"
            }
        } else if (secondaryHealthy) {
            // FAILOVER TRIGGERED: Switch to Transformed Secondary Phone IMU
            val failoverBegins = AgentState.activeImuSource != AgentState.ActiveImuSource.SECONDARY_PHONE
            AgentState.activeImuSource = AgentState.ActiveImuSource.SECONDARY_PHONE
            AgentState.activeAttitudeRollDeg = transPhoneRoll
            AgentState.activeAttitudePitchDeg = transPhonePitch
            AgentState.activeAttitudeYawDeg = transPhoneYaw
            
            AgentState.imuFaultDiagnostic = "🚨 FAILOVER ACTIVE: Primary Fault ($primaryFaultReason) -> Secondary Phone IMU in Command"
            // Logged once when the failover begins, not on every 50 ms tick while it holds.
            if (failoverBegins) LogStore.error("imu-failover", "🚨 CRITICAL FAILOVER: Primary FC IMU failed ($primaryFaultReason)! Transformed Secondary Phone IMU has taken command reference.")
        } else {
            // BOTH SENSORS DEGRADED/FAILED! Emergency State — Defer to FC's reference
            AgentState.activeImuSource = AgentState.ActiveImuSource.EMERGENCY_DEGRADED
            // With both sensors failed, the FC values are published as they are, even when they
            // are NaN or offline.
            AgentState.activeAttitudeRollDeg = fcRoll
            AgentState.activeAttitudePitchDeg = fcPitch
            AgentState.activeAttitudeYawDeg = fcYaw
            
            AgentState.imuFaultDiagnostic = "⚠️ EMERGENCY: Both IMUs Degraded (FC: $primaryFaultReason | Phone: $secondaryFaultReason)"
        }
    }
}
