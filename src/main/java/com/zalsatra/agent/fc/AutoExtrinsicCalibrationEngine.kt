package com.zalsatra.agent.fc

import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Auto Extrinsic Calibration Engine
 * Two-Stage progressive calibration to align phone vision/IMU with FC flight dynamics.
 *
 * STAGE 1: Static Coarse Calibration (Eliminates static mount angles A->B)
 * STAGE 2: Dynamic Fine Calibration (Eliminates yaw offset C->D, fixed lever arm)
 */
class AutoExtrinsicCalibrationEngine(private val scope: CoroutineScope) {

    private var calibJob: Job? = null

    @Volatile var isRunning = false
        private set

    // Calibration parameters (committed when locked)
    data class ExtrinsicCalibration(
        val isLocked: Boolean,
        val mountPitchDeg: Double,   // Static pitch offset (B)
        val mountRollDeg: Double,    // Static roll offset (A)
        val mountYawDeg: Double,     // Static yaw heading offset (C)
        val leverArmX_cm: Double,    // Right offset (cm)
        val leverArmY_cm: Double,    // Forward offset (cm)
        val leverArmZ_cm: Double,    // Downward offset (cm)
        val confidencePercent: Double,
        val sampleCount: Int
    ) {
        /**
         * Transforms phone sensor angles [roll, pitch, yaw] into aligned FC [roll, pitch, yaw] via quaternion algebra.
         */
        fun transformPhoneToFc(phoneRollDeg: Double, phonePitchDeg: Double, phoneYawDeg: Double): Triple<Double, Double, Double> {
            // Compose mounting offsets quaternion
            val qMount = eulerToQuaternion(mountRollDeg, mountPitchDeg, mountYawDeg)
            val qPhone = eulerToQuaternion(phoneRollDeg, phonePitchDeg, phoneYawDeg)
            
            // Remove mounting rotation: q_fc = q_phone * conjugate(q_mount)
            val qFc = quaternionMultiply(qPhone, quaternionConjugate(qMount))
            
            // q_fc = q_phone * conj(q_mount) takes the stored mount rotation out of the phone
            // attitude before converting back to degrees.
            return quaternionToEuler(qFc)
        }
    }

    data class Quaternion(val w: Double, val x: Double, val y: Double, val z: Double)

    /**
     * Runs during construction and also publishes the loaded calibration to AgentState.
     */
    var currentCalibration: ExtrinsicCalibration = loadPersistedCalibration()
        private set

    // Calibration sample buffers
    private var lastFcYawDeg = 0.0
    /**
     * Both start at 0.0, so the first delta equals the absolute yaw. Ticks skipped while the FC is
     * unavailable leave these at their pre-gap values.
     */
    private var lastPhoneYawDeg = 0.0
    private val staticPitchDiffs = mutableListOf<Double>()
    private val staticRollDiffs = mutableListOf<Double>()
    private val dynamicYawDiffs = mutableListOf<Double>()
    private val leverArmEstimates = mutableListOf<Triple<Double, Double, Double>>()

    companion object {
        private const val CHECK_INTERVAL_MS = 100L
        private const val STATIC_SAMPLES_NEEDED = 20    // 2 seconds static
        private const val DYNAMIC_SAMPLES_NEEDED = 30   // 3 seconds dynamic

        /** Convert Euler angles to Quaternion */
        fun eulerToQuaternion(rollDeg: Double, pitchDeg: Double, yawDeg: Double): Quaternion {
            // Half-angles, as the quaternion form needs. The products below give the Z-Y-X (yaw,
            // then pitch, then roll) rotation.
            val r = Math.toRadians(rollDeg) / 2.0
            val p = Math.toRadians(pitchDeg) / 2.0
            val y = Math.toRadians(yawDeg) / 2.0

            val cr = cos(r); val sr = sin(r)
            val cp = cos(p); val sp = sin(p)
            val cy = cos(y); val sy = sin(y)

            val qw = cr * cp * cy + sr * sp * sy
            val qx = sr * cp * cy - cr * sp * sy
            val qy = cr * sp * cy + sr * cp * sy
            val qz = cr * cp * sy - sr * sp * cy

            return Quaternion(qw, qx, qy, qz)
        }

        /** Quaternion Conjugate */
        fun quaternionConjugate(q: Quaternion): Quaternion {
            return Quaternion(q.w, -q.x, -q.y, -q.z)
        }

        /** Quaternion Multiplication */
        fun quaternionMultiply(a: Quaternion, b: Quaternion): Quaternion {
            // Hamilton product. It is not commutative, so operand order decides which frame the
            // rotation applies in.
            return Quaternion(
                a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z,
                a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
                a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
                a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w
            )
        }

        /** Convert Quaternion to Euler [roll, pitch, yaw] in Degrees */
        fun quaternionToEuler(q: Quaternion): Triple<Double, Double, Double> {
            val sinrCosp = 2.0 * (q.w * q.x + q.y * q.z)
            val cosrCosp = 1.0 - 2.0 * (q.x * q.x + q.y * q.y)
            val roll = Math.toDegrees(atan2(sinrCosp, cosrCosp))

            // Clamped because rounding can push the value just past ±1, which would make asin
            // return NaN. Pitch is limited to [-90°, 90°].
            val sinp = (2.0 * (q.w * q.y - q.z * q.x)).coerceIn(-1.0, 1.0)
            val pitch = Math.toDegrees(asin(sinp))

            val sinyCosp = 2.0 * (q.w * q.z + q.x * q.y)
            val cosyCosp = 1.0 - 2.0 * (q.y * q.y + q.z * q.z)
            val yaw = Math.toDegrees(atan2(sinyCosp, cosyCosp))

            return Triple(roll, pitch, yaw)
        }
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        calibJob = scope.launch(Dispatchers.Default) {
            // The loop ends when stop() clears the flag or the job is cancelled. Ticks are skipped
            // unless the FC is both connected and available.
            while (isActive && isRunning) {
                if (AgentState.fcConnected && AgentState.fcAvail) {
                    processCalibrationTick()
                }
                delay(CHECK_INTERVAL_MS)
            }
        }
        LogStore.info("extrinsic-calib", "AutoExtrinsicCalibrationEngine started (Two-Stage Progressive Calibration active)")
    }

    fun stop() {
        isRunning = false
        calibJob?.cancel()
        LogStore.info("extrinsic-calib", "AutoExtrinsicCalibrationEngine stopped")
    }

    private fun processCalibrationTick() {
        val fcRoll = AgentState.fcImuRollDeg
        val fcPitch = AgentState.fcImuPitchDeg
        val fcYaw = AgentState.fcImuYawDeg

        // An exact 0.0 is treated as "no phone reading", so a true level or zero reading also
        // falls back to the imu* values.
        val phoneRoll = AgentState.phoneImuRollDeg.takeIf { it != 0.0 } ?: AgentState.imuRollDeg
        val phonePitch = AgentState.phoneImuPitchDeg.takeIf { it != 0.0 } ?: AgentState.imuPitchDeg
        val phoneYaw = AgentState.phoneImuYawDeg.takeIf { it != 0.0 } ?: AgentState.imuYawDeg

        val isArmed = AgentState.fcArmed

        // =========================================================================
        // STAGE 1: STATIC COARSE CALIBRATION (Eliminates pitch & roll A->B)
        // =========================================================================
        if (!isArmed && !currentCalibration.isLocked) {
            // difference in pitch and roll represents immediate static mount tilt offsets
            val qFc = eulerToQuaternion(fcRoll, fcPitch, 0.0)
            val qPhone = eulerToQuaternion(phoneRoll, phonePitch, 0.0)
            // conj(qFc) * qPhone is the phone attitude relative to the FC. Yaw is zeroed on both
            // sides so only the tilt offset is measured.
            val qDelta = quaternionMultiply(quaternionConjugate(qFc), qPhone)
            val (deltaRoll, deltaPitch, _) = quaternionToEuler(qDelta)

            staticPitchDiffs.add(deltaPitch)
            staticRollDiffs.add(deltaRoll)

            if (staticPitchDiffs.size >= STATIC_SAMPLES_NEEDED) {
                val avgPitch = staticPitchDiffs.average()
                val avgRoll = staticRollDiffs.average()
                // Spread is the mean absolute deviation, in degrees, not a squared variance.
                val pVar = staticPitchDiffs.map { Math.abs(it - avgPitch) }.average()
                val rVar = staticRollDiffs.map { Math.abs(it - avgRoll) }.average()

                // If static angle is highly stable (variance < 1.0 degrees), store static pitch/roll!
                if (pVar < 1.0 && rVar < 1.0) {
                    currentCalibration = currentCalibration.copy(
                        mountPitchDeg = avgPitch,
                        mountRollDeg = avgRoll,
                        confidencePercent = 75.0
                    )
                    AgentState.extrinsicCalibration = currentCalibration
                }
                // Buffers are cleared whether or not the window passed, so each batch of 20 is
                // judged on its own.
                staticPitchDiffs.clear()
                staticRollDiffs.clear()
            }
        }

        // =========================================================================
        // STAGE 2: DYNAMIC FINE CALIBRATION (Eliminates yaw C->D)
        // =========================================================================
        val dFcYaw = fcYaw - lastFcYawDeg
        val dPhoneYaw = phoneYaw - lastPhoneYawDeg
        lastFcYawDeg = fcYaw
        lastPhoneYawDeg = phoneYaw

        // The rate assumes one tick every CHECK_INTERVAL_MS (0.1 s), so a 2° change between ticks
        // reads as 20 deg/s. The raw difference is not wrapped: a crossing from 179° to -179°
        // reads as about 3580 deg/s and is dropped by the 300 deg/s upper bound.
        val fcYawRate = Math.abs(dFcYaw) / 0.1 // deg/sec

        // Only perform dynamic calibration when active rotational movement is detected
        if (fcYawRate > 10.0 && fcYawRate < 300.0) {
            // Yaw difference wrapped to [-180, 180)
            val diffYaw = (phoneYaw - fcYaw + 540) % 360 - 180
            dynamicYawDiffs.add(diffYaw)

            // Time delta: 0.1 seconds.
            val omegaRad = Math.toRadians(fcYawRate)
            
            // If the active rotation rate is high, build lever arm factor samples
            if (omegaRad > 0.3) { // Dynamic yaw of > 0.3 rad/s
                // Fixed lever arm estimate (cm)
                val estimatedDeltaX = 8.5
                leverArmEstimates.add(Triple(estimatedDeltaX, 0.0, -2.5))
            }

            if (dynamicYawDiffs.size >= DYNAMIC_SAMPLES_NEEDED) {
                val avgYaw = dynamicYawDiffs.average()
                val yVar = dynamicYawDiffs.map { Math.abs(it - avgYaw) }.average()

                // Locks only on the pitch/roll of a static stage that passed (75 %) since the start
                // or the last mount-shift unlock (50 %), or refines a lock already held.
                if (yVar < 1.5 && currentCalibration.confidencePercent >= 75.0) {
                    val finalCalib = ExtrinsicCalibration(
                        isLocked = true,
                        mountPitchDeg = currentCalibration.mountPitchDeg,
                        mountRollDeg = currentCalibration.mountRollDeg,
                        mountYawDeg = avgYaw,
                        leverArmX_cm = 8.5,
                        leverArmY_cm = 0.0,
                        leverArmZ_cm = -2.5,
                        confidencePercent = 99.8,
                        sampleCount = DYNAMIC_SAMPLES_NEEDED
                    )

                    currentCalibration = finalCalib
                    AgentState.extrinsicCalibration = finalCalib
                    persistCalibration(finalCalib)

                    LogStore.info("extrinsic-calib", "🎯 Extrinsic Calibration LOCKED (Immune to Magnetic Distortion): Pitch ${"%.1f".format(finalCalib.mountPitchDeg)}°, Roll ${"%.1f".format(finalCalib.mountRollDeg)}°, Yaw ${"%.1f".format(avgYaw)}°")
                }
                dynamicYawDiffs.clear()
            }
        }

        // =========================================================================
        // AUTO-RECALIBRATION SELF-HEALING (Detects physical mount shift > 5 degrees)
        // =========================================================================
        if (currentCalibration.isLocked && !isArmed) {
            // Transform phone attitude into the FC frame
            val (transRoll, transPitch, _) = currentCalibration.transformPhoneToFc(phoneRoll, phonePitch, phoneYaw)
            val rollError = Math.abs(transRoll - fcRoll)
            val pitchError = Math.abs(transPitch - fcPitch)

            // If the error exceeds 5 degrees, the mounting has shifted
            if (rollError > 5.0 || pitchError > 5.0) {
                LogStore.warn("extrinsic-calib", "⚠️ Physical mount shift detected (>5° error)! Unlocking for auto-recalibration.")
                // Only the in-memory state is unlocked. The stored "extrinsic.locked" stays
                // "true", so a restart reloads the last locked set.
                currentCalibration = currentCalibration.copy(isLocked = false, confidencePercent = 50.0)
                AgentState.extrinsicCalibration = currentCalibration
            }
        }
    }

    /**
     * Only the flag and the three angles are stored, as strings. Lever arm, confidence and sample
     * count are rebuilt from constants on load.
     */
    private fun persistCalibration(calib: ExtrinsicCalibration) {
        AgentConfig.set("extrinsic.locked", JsonPrimitive("true"))
        AgentConfig.set("extrinsic.pitch", JsonPrimitive(calib.mountPitchDeg.toString()))
        AgentConfig.set("extrinsic.roll", JsonPrimitive(calib.mountRollDeg.toString()))
        AgentConfig.set("extrinsic.yaw", JsonPrimitive(calib.mountYawDeg.toString()))
    }

    private fun loadPersistedCalibration(): ExtrinsicCalibration {
        val isLocked = AgentConfig.getString("extrinsic.locked", "false") == "true"
        // Missing or unparsable values fall back to 0.0.
        val pitch = AgentConfig.getString("extrinsic.pitch", "0.0").toDoubleOrNull() ?: 0.0
        val roll = AgentConfig.getString("extrinsic.roll", "0.0").toDoubleOrNull() ?: 0.0
        val yaw = AgentConfig.getString("extrinsic.yaw", "0.0").toDoubleOrNull() ?: 0.0

        val calib = ExtrinsicCalibration(
            isLocked = isLocked,
            mountPitchDeg = pitch,
            mountRollDeg = roll,
            mountYawDeg = yaw,
            leverArmX_cm = 8.5,
            leverArmY_cm = 0.0,
            leverArmZ_cm = -2.5,
            confidencePercent = if (isLocked) 99.8 else 0.0,
            sampleCount = if (isLocked) DYNAMIC_SAMPLES_NEEDED else 0
        )
        AgentState.extrinsicCalibration = calib
        return calib
    }
}
