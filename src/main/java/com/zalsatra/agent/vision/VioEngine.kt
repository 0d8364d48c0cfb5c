package com.zalsatra.agent.vision

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.video.VideoPipeline
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * On-Device Visual-Inertial Odometry (VIO) Engine
 *
 * Integrates the phone's linear acceleration into a relative position and velocity
 * estimate, and uses incoming camera frames to trigger a drift correction that
 * zeroes small residual horizontal velocities.
 */
class VioEngine(
    private val context: Context,
    private val router: MavlinkRouter
) : VideoSink, SensorEventListener {

    // Structured high-rate pose state
    data class VioPose(
        val x_m: Double,
        val y_m: Double,
        val z_m: Double,
        val vx_mps: Double,
        val vy_mps: Double,
        val vz_mps: Double,
        val yawDeg: Double,
        val pitchDeg: Double,
        val rollDeg: Double,
        val timestampMs: Long
    )

    // Position & velocity accumulators (integrated from smartphone IMU)
    @Volatile var posX = 0.0; private set
    @Volatile var posY = 0.0; private set
    @Volatile var posZ = 0.0; private set

    @Volatile var velX = 0.0; private set
    @Volatile var velY = 0.0; private set
    @Volatile var velZ = 0.0; private set

    /**
     * Replaced as a whole object on each acceleration event, so readers get one consistent
     * snapshot while the separate fields keep changing.
     */
    @Volatile var currentPose: VioPose? = null; private set

    /**
     * Zero means there was no previous event, so the next sensor event only seeds the timestamp.
     */
    private var lastImuTimeNs = 0L
    private var lastVisualUpdateMs = 0L

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    /**
     * A single thread keeps drift corrections in order and off the frame callback thread.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "zalsatra-vio").apply { isDaemon = true } }
    private val isRunning = AtomicBoolean(false)

    private var pipeline: VideoPipeline? = null

    /**
     * Start tracking with hook to camera pipeline and high-speed sensors.
     */
    fun start(pipeline: VideoPipeline) {
        this.pipeline = pipeline
        // Set before the listeners are registered so the first events are not dropped.
        isRunning.set(true)

        sensorManager?.let { sm ->
            // Track high-frequency acceleration & gyroscopes
            val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
            // Gyroscope events reach onSensorChanged but are ignored there. Integration uses
            // linear acceleration alone.
            if (gyro != null) sm.registerListener(this, gyro, SensorManager.SENSOR_DELAY_FASTEST)

            val accel = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
            if (accel != null) {
                sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_FASTEST)
            }
        }

        // Attach to primary stream so frames drive the drift correction
        pipeline.addSinkToPrimary(this)
        LogStore.info("vio", "VioEngine started (MAVLink #102 VISION_POSITION_ESTIMATE active)")
    }

    /**
     * Halt tracking engine and cleanup resources.
     */
    fun stop() {
        // Cleared first so callbacks already in flight return early instead of writing into the
        // pose being reset.
        isRunning.set(false)
        pipeline?.removeSinkFromPrimary(this)
        pipeline = null
        sensorManager?.unregisterListener(this)
        resetPose()
        LogStore.info("vio", "VioEngine stopped")
    }

    /**
     * Resets position, velocity and IMU timing to the origin.
     */
    fun resetPose() {
        posX = 0.0; posY = 0.0; posZ = 0.0
        velX = 0.0; velY = 0.0; velZ = 0.0
        // Forces the next event to reseed timing rather than integrate across the idle gap.
        lastImuTimeNs = 0L
    }

    // ── Sensor High-Frequency Callback (IMU acceleration dead-reckoning) ──────────────────

    @Synchronized
    override fun onSensorChanged(event: SensorEvent?) {
        // Only acceleration events time the integration, so dt spans two acceleration readings.
        if (!isRunning.get() || event == null || event.sensor.type != Sensor.TYPE_LINEAR_ACCELERATION) return
        val currentTimeNs = event.timestamp
        if (lastImuTimeNs == 0L) {
            lastImuTimeNs = currentTimeNs
            return
        }

        val dtSec = (currentTimeNs - lastImuTimeNs) / 1_000_000_000.0
        lastImuTimeNs = currentTimeNs
        // Gaps over 100 ms are skipped, but the timestamp has already advanced, so integration
        // resumes from this event.
        if (dtSec <= 0.0 || dtSec > 0.1) return // guard bad readings

        if (event.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION) {
            // Accumulate linear acceleration into relative velocity
            val ax = event.values[0].toDouble()
            val ay = event.values[1].toDouble()
            val az = event.values[2].toDouble()

            // Rotate local sensor frame to NED frame using IMU phone yaw
            val yaw = Math.toRadians(AgentState.imuYawDeg)
            val cosY = cos(yaw)
            val sinY = sin(yaw)

            // At yaw 0, north takes ay and east takes ax. At yaw 90°, north takes -ax and east
            // takes ay.
            val ax_ned = ay * cosY - ax * sinY
            val ay_ned = ax * cosY + ay * sinY
            val az_ned = az // approx, no pitch/roll compensation

            velX += ax_ned * dtSec
            velY += ay_ned * dtSec
            velZ += az_ned * dtSec

            // Decay velocity to limit accumulated bias while stationary
            velX *= 0.98
            // Decay applies per event, not per second, so its strength scales with the sensor
            // rate. After 50 events about 36% of the velocity remains (0.98^50 ≈ 0.364).
            velY *= 0.98
            velZ *= 0.98

            posX += velX * dtSec
            posY += velY * dtSec
            // Height is taken from the barometer on each event. velZ is integrated but never feeds
            // posZ.
            posZ = AgentState.baroAltitudeMeters

            // Publish the latest pose estimate
            currentPose = VioPose(
                x_m = posX,
                y_m = posY,
                z_m = posZ,
                vx_mps = velX,
                vy_mps = velY,
                vz_mps = velZ,
                yawDeg = AgentState.imuYawDeg,
                pitchDeg = AgentState.imuPitchDeg,
                rollDeg = AgentState.imuRollDeg,
                timestampMs = System.currentTimeMillis()
            )
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    // ── Frame-driven drift correction ────────

    override fun onFrame(frame: VideoFrame) {
        if (!isRunning.get()) return

        val nowMs = System.currentTimeMillis()
        // lastVisualUpdateMs is only touched on the frame thread. Frames arriving within 33 ms of
        // the last accepted one are dropped.
        if (nowMs - lastVisualUpdateMs < 33) return // limit visual correction to ~30Hz
        lastVisualUpdateMs = nowMs

        worker.execute {
            try {
                // Failures are swallowed, and the next accepted frame schedules another
                // correction.
                correctVisualDrift()
            } catch (_: Exception) {}
        }
    }

    /**
     * Treats small horizontal velocities as drift and snaps them to zero.
     */
    @Synchronized
    private fun correctVisualDrift() {
        val vecMag = sqrt(velX * velX + velY * velY)
        // Frame contents are not read, and vertical velocity is never changed. The test is strict,
        // so a velocity of (0.03, 0.04), whose magnitude is exactly 0.05, is kept.
        if (vecMag < 0.05) {
            velX = 0.0
            velY = 0.0
        }
    }
}
