package com.zalsatra.agent.fc

import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

/**
 * DualInsDeadReckoningEngine — dead-reckoning fallback fed by the FC's telemetry.
 *
 * ALTITUDE:      FC relative altitude fused with the phone barometer, referenced to a takeoff datum.
 * VELOCITY_X/Y:  integrated from FC attitude (roll/pitch tilt as horizontal acceleration), with linear drag.
 * ARMED / ALIVE: taken from AgentState to decide whether the vehicle is airborne.
 *
 * A new anchor received while a position is already held is blended in via SLEW_FACTOR.
 */
class DualInsDeadReckoningEngine(private val scope: CoroutineScope) {

    companion object {
        private const val INS_TICK_MS           = 20L   // 50 Hz
        private const val AIRFRAME_DRAG_COEFF    = 0.05  // Linear velocity damping per second
        private const val SLEW_FACTOR            = 0.25  // Per-tick interpolation coefficient toward a new anchor
    }

    @Volatile var isRunning = false; private set
    private var insJob: Job? = null

    // --- Current dead-reckoning state ---
    @Volatile var deadReckonLat = 0.0; private set
    @Volatile var deadReckonLon = 0.0; private set
    @Volatile var deadReckonAltM = 0.0; private set  // fused altitude above takeoff (meters)
    @Volatile var velocityNorthMps = 0.0; private set  // North velocity m/s
    @Volatile var velocityEastMps  = 0.0; private set  // East velocity m/s
    @Volatile var estimatedDriftRadiusM = 0.0; private set
    /**
     * A zero latitude or longitude counts as "no anchor", so a fix lying exactly on the equator or
     * prime meridian is treated as absent here and in anchorPosition.
     */
    val hasValidAnchor get() = deadReckonLat != 0.0 && deadReckonLon != 0.0

    // Target anchor coordinates for an active slew toward a new fix.
    private var targetAnchorLat = 0.0
    private var targetAnchorLon = 0.0
    private var isSlewing = false

    private var deadReckonStartMs = 0L
    private var lastTickTimeMs = 0L

    // Phone barometer altitude (MSL) at ground level, used as the altitude datum
    private var takeoffPhoneBaroAltM = 0.0
    private var isTakeoffDatumLocked = false

    fun start() {
        if (isRunning) return
        isRunning = true
        // The loop ends either through stop() clearing isRunning or through cancellation of
        // insJob.
        insJob = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                processInsTick()
                delay(INS_TICK_MS)
            }
        }
        LogStore.info("dual-ins", "DualInsDeadReckoningEngine started (50 Hz Dual-IMU/Baro Fusion with Slew Filter)")
    }

    fun stop() {
        isRunning = false
        insJob?.cancel()
        LogStore.info("dual-ins", "DualInsDeadReckoningEngine stopped")
    }

    // -------------------------------------------------------------------------
    // Public interface
    // -------------------------------------------------------------------------

    /**
     * Sets a new position anchor. Ignored if either coordinate is zero.
     * If a position is already held, slews toward the new one; otherwise initializes directly.
     * Altitude, velocity and the drift estimate are reset to the given values.
     */
    @Synchronized // with the tick, so its read-modify-write never overwrites a fresh anchor
    fun anchorPosition(lat: Double, lon: Double, altM: Double, vx: Double = 0.0, vy: Double = 0.0) {
        if (lat == 0.0 || lon == 0.0) return

        // Already running: interpolate toward the new anchor
        if (deadReckonLat != 0.0 && deadReckonLon != 0.0) {
            targetAnchorLat = lat
            targetAnchorLon = lon
            isSlewing = true
        } else {
            // Initialize directly when starting from zero
            deadReckonLat = lat
            deadReckonLon = lon
        }

        // Altitude, velocity and the drift clock reset at once, even while the position is still
        // slewing; vy feeds north and vx feeds east.
        deadReckonAltM = altM
        velocityNorthMps = vy
        velocityEastMps  = vx
        estimatedDriftRadiusM = 0.0
        deadReckonStartMs = System.currentTimeMillis()
    }

    // -------------------------------------------------------------------------
    // INS integration loop — called at 50Hz
    // -------------------------------------------------------------------------

    /**
     * One integration step: fuses altitude, integrates velocity and position, and publishes to AgentState.
     */
    @Synchronized
    private fun processInsTick() {
        val nowMs = System.currentTimeMillis()
        // The first tick only records a timestamp, because there is no previous tick to measure dt
        // from.
        if (lastTickTimeMs == 0L) {
            lastTickTimeMs = nowMs
            return
        }
        val dt = (nowMs - lastTickTimeMs) / 1000.0
        lastTickTimeMs = nowMs

        // The timestamp is already advanced, so after a stall longer than 0.2 s one tick is
        // dropped and the next resumes with a normal dt.
        if (dt <= 0.0 || dt > 0.2) return  // skip abnormal ticks

        // --- 1. Attitude from AgentState ---
        val pitchDeg = AgentState.activeAttitudePitchDeg
        val rollDeg  = AgentState.activeAttitudeRollDeg
        val yawDeg   = AgentState.activeAttitudeYawDeg

        // Airborne check from FC link state, arm state and relative altitude
        val isFcHealthy = AgentState.fcConnected && AgentState.mavlinkAlive
        val fcRelAltM = AgentState.fcAltRelMeters.coerceAtLeast(0.0)

        // Above 0.5 m relative altitude, armed, with a live FC link, the vehicle counts as
        // airborne.
        val isFlying = isFcHealthy && AgentState.fcArmed && fcRelAltM > 0.5

        // --- 2. Altitude datum and fusion ---
        // Lock the ground datum on the ground, or reconstruct it on a mid-air takeover
        if (!isTakeoffDatumLocked) {
            // The datum locks once and is never relocked. For example, phone baro at 120 m MSL
            // with FC relative altitude at 20 m gives a ground datum of 100 m.
            if (isFlying && AgentState.phoneBaroAltMsl > 0.0) {
                // Ground level = current phone baro altitude minus FC relative altitude
                takeoffPhoneBaroAltM = (AgentState.phoneBaroAltMsl - fcRelAltM).coerceAtLeast(0.0)
                isTakeoffDatumLocked = true
                LogStore.info("dual-ins", "Mid-air takeover: Reconstructed ground datum = ${"%.1f".format(takeoffPhoneBaroAltM)}m MSL from FC AGL ${"%.1f".format(fcRelAltM)}m")
            } else if (!AgentState.fcArmed && AgentState.phoneBaroAltMsl > 0.0) {
                // Disarmed: current phone baro altitude is the ground level
                takeoffPhoneBaroAltM = AgentState.phoneBaroAltMsl
                isTakeoffDatumLocked = true
            }
        }

        // Until the datum locks, the FC relative altitude stands in for the phone value, so both
        // blend inputs are equal.
        val phoneBaroAltAgl = if (isTakeoffDatumLocked && AgentState.phoneBaroAltMsl > 0.0) {
            (AgentState.phoneBaroAltMsl - takeoffPhoneBaroAltM).coerceAtLeast(0.0)
        } else {
            fcRelAltM
        }

        // Weighted blend when both sources report height; otherwise take the larger one
        val rawH = when {
            // For example, FC 10 m and phone 12 m blend to 7 + 3.6 = 10.6 m.
            fcRelAltM > 0.3 && phoneBaroAltAgl > 0.3 -> 0.7 * fcRelAltM + 0.3 * phoneBaroAltAgl
            else -> Math.max(fcRelAltM, phoneBaroAltAgl)
        }

        // Below 1.5 m each tick moves 15% toward the new height, so a jump from 0 to 1 m reads
        // 0.15 m after one tick.
        val smoothedH = if (rawH < 1.5) {
            deadReckonAltM * 0.85 + rawH * 0.15   // low-pass near the ground
        } else {
            rawH
        }
        deadReckonAltM = smoothedH.coerceAtLeast(0.0)

        AgentState.baroAltitudeMeters = deadReckonAltM

        // --- 3. Horizontal dead reckoning (runs regardless of arm state) ---
        val pitchRad = Math.toRadians(pitchDeg)
        val rollRad  = Math.toRadians(rollDeg)
        val yawRad   = Math.toRadians(yawDeg)

        // Horizontal body-frame acceleration from tilt
        val bodyAccelX = sin(rollRad) * 9.80665
        // A negative pitch (nose down) yields a positive forward acceleration.
        val bodyAccelY = sin(-pitchRad) * 9.80665   // Nose-down → forward acceleration

        // Rotate body frame → north/east by yaw
        val cosY = cos(yawRad); val sinY = sin(yawRad)
        // The body forward/right axes are rotated by yaw. At yaw 90°, forward acceleration lands
        // entirely in east.
        val accelNorth = bodyAccelY * cosY - bodyAccelX * sinY
        val accelEast  = bodyAccelY * sinY + bodyAccelX * cosY

        // Euler integration with linear drag
        velocityNorthMps = (velocityNorthMps + accelNorth * dt) * (1.0 - dt * AIRFRAME_DRAG_COEFF)
        velocityEastMps  = (velocityEastMps  + accelEast  * dt) * (1.0 - dt * AIRFRAME_DRAG_COEFF)

        // Integrate position only once an anchor exists
        if (deadReckonLat != 0.0 && deadReckonLon != 0.0) {
            // 111 132.954 m is one degree of latitude.
            val dLat = velocityNorthMps * dt / 111_132.954
            deadReckonLat += dLat

            // A degree of longitude shrinks with cos(latitude), so the same east speed moves
            // longitude faster near the poles.
            val dLon = velocityEastMps  * dt / (111_412.84 * cos(Math.toRadians(deadReckonLat)))
            deadReckonLon += dLon

            // Converge toward the pending anchor
            if (isSlewing && targetAnchorLat != 0.0 && targetAnchorLon != 0.0) {
                // Each tick closes 25% of the remaining gap. A 0.001° gap falls under 1e-6° after
                // about 24 ticks, roughly 0.5 s.
                deadReckonLat += (targetAnchorLat - deadReckonLat) * SLEW_FACTOR
                deadReckonLon += (targetAnchorLon - deadReckonLon) * SLEW_FACTOR

                // Snap to the target once close enough
                if (Math.abs(targetAnchorLat - deadReckonLat) < 1e-6 &&
                    Math.abs(targetAnchorLon - deadReckonLon) < 1e-6) {
                    deadReckonLat = targetAnchorLat
                    deadReckonLon = targetAnchorLon
                    isSlewing = false
                }
            }

            // Drift radius grows quadratically with time since the last anchor
            if (deadReckonStartMs > 0L) {
                val elapsed = (nowMs - deadReckonStartMs) / 1000.0
                // For example, 20 s after the last anchor the radius is 0.025 × 400 = 10 m.
                estimatedDriftRadiusM = 0.025 * elapsed * elapsed
            }

            AgentState.dualInsLat = deadReckonLat
            AgentState.dualInsLon = deadReckonLon
            AgentState.dualInsDriftRadiusM = estimatedDriftRadiusM
        }
    }
}
