package com.zalsatra.agent.swarm

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.wifi.rtt.RangingRequest
import android.net.wifi.rtt.RangingResult
import android.net.wifi.rtt.RangingResultCallback
import android.net.wifi.rtt.WifiRttManager
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * SwarmRangingEngine: periodic drone-to-drone range polling.
 * 
 * Ranging sources:
 * 1. Wi-Fi RTT (IEEE 802.11mc) Fine Time Measurement (FTM):
 *    - Hardware-level Time-of-Flight (ToF) between Wi-Fi chips.
 * 2. Wi-Fi RSSI Fallback Estimation:
 *    - Log-distance path loss model with n = 2:
 *      distance = 10 ^ ((TxPower1m - RSSI) / (10 * n))
 * 3. External GPS distances reported via [updatePeerPose].
 *
 * Peers are placed in local 3D space using the phone's compass yaw; the phone
 * rotation vector and barometer also feed the IMU and altitude values in AgentState.
 */
class SwarmRangingEngine(
    private val context: Context,
    private val scope: CoroutineScope,
    private val security: SwarmSecurityManager,
    private val mesh: SwarmMeshRouter
) : SensorEventListener {

    private val rttManager = context.getSystemService(Context.WIFI_RTT_RANGING_SERVICE) as? WifiRttManager
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    @Volatile
    var isRunning: Boolean = false
        private set

    // Local drone state
    @Volatile
    var currentAltitudeM: Double = 0.0
        private set
    @Volatile
    var currentYawDeg: Double = 0.0
        private set
    @Volatile
    var currentPitchDeg: Double = 0.0
        private set
    @Volatile
    var currentRollDeg: Double = 0.0
        private set

    // Ground baseline barometric altitude (m MSL)
    private var groundBaselineAltMsl: Double? = null
    private var wasArmedOnLastTick: Boolean = false

    // Peer Position Vector Data
    data class Vector3D(val x: Double, val y: Double, val z: Double)

    // Peer Ranging Record
    data class DronePose(
        val deviceId: String,
        var position: Vector3D,
        var distanceMeters: Double,
        var rangingMethod: String,
        var lastUpdatedMs: Long,
        val isFriend: Boolean
    )

    // Device ID -> DronePose mapping
    private val swarmPoses = ConcurrentHashMap<String, DronePose>()
    private var rangingJob: Job? = null

    fun start() {
        // start() is a no-op while running. stop() resets the flag, so the engine can be started
        // again.
        if (isRunning) return
        isRunning = true

        sensorManager?.let { sm ->
            // Register orientation sensors
            sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
                sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            }
            sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let {
                sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            }
            sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
            }
            sm.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let {
                sm.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }

        // Start the periodic ranging loop
        startRangingLoop()
        LogStore.info("swarm-ranging", "SwarmRangingEngine started (IMU, Gyro, Barometer, RTT ready)")
    }

    fun stop() {
        isRunning = false
        rangingJob?.cancel()
        // This single call unregisters every sensor this listener was registered for.
        sensorManager?.unregisterListener(this)
        // Clearing here means a restarted engine begins with no peers.
        swarmPoses.clear()
        LogStore.info("swarm-ranging", "SwarmRangingEngine stopped")
    }

    /**
     * This returns the live map, so callers see later updates and removals.
     */
    fun getSwarmMatrix(): Map<String, DronePose> = swarmPoses

    fun getDronePosition(deviceId: String): Vector3D? = swarmPoses[deviceId]?.position

    // Update peer from external GPS or Wi-Fi RSSI
    fun updatePeerPose(deviceId: String, distanceM: Double, method: String = "GPS (±1.5m)", altOffsetM: Double = 0.0) {
        val now = System.currentTimeMillis()
        val currentPose = swarmPoses[deviceId]
        
        // Don't override a recent RTT distance with RSSI/GPS fallback
        if (currentPose != null && now - currentPose.lastUpdatedMs < 3000) {
            // Within 3 s of an RTT fix, RSSI or GPS updates for that peer are dropped. RTT always
            // replaces any entry, and after 3 s any method may replace the RTT entry.
            if (currentPose.rangingMethod.startsWith("RTT") && !method.startsWith("RTT")) return
        }

        val friend = security.isFriend(deviceId)
        
        // Compute position vector using current compass yaw heading
        val placedPos = computePolarPosition(distanceM, currentYawDeg, altOffsetM)
        
        val pose = DronePose(
            deviceId = deviceId,
            position = placedPos,
            distanceMeters = distanceM,
            rangingMethod = method,
            lastUpdatedMs = now,
            isFriend = friend
        )
        swarmPoses[deviceId] = pose
    }

    // Wi-Fi RSSI-based fallback distance approximator
    fun updateWifiRssiDistance(deviceId: String, rssi: Int, txPower1m: Int = -40) {
        val exponent = (txPower1m - rssi) / (10.0 * 2.0)
        // With the default txPower1m of -40, an RSSI of -60 gives 10^1 = 10 m and an RSSI of -40
        // gives 1 m. An RSSI of -100 gives 1000 m, which is clamped to 300.
        val distance = 10.0.pow(exponent).coerceIn(0.5, 300.0)
        updatePeerPose(deviceId, distance, "Wi-Fi RSSI (±2.0m)")
    }

    private fun startRangingLoop() {
        rangingJob = scope.launch(Dispatchers.Default) {
            // The loop ends when the job is cancelled or stop() clears isRunning, and it checks
            // once per 200 ms cycle.
            while (isActive && isRunning) {
                // Perform a Wi-Fi RTT ranging request if RTT is available and permitted
                executeRangingBurst()
                
                // Publish the peer summary to AgentState
                updateSwarmPeerSummary()
                
                delay(200) // 5Hz update rate
            }
        }
    }

    private fun executeRangingBurst() {
        // On devices with no RTT service the burst is a no-op and only RSSI or GPS updates feed
        // the map.
        val manager = rttManager ?: return
        
        // Requires Manifest.permission.ACCESS_FINE_LOCATION
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return

        try {
            val requestBuilder = RangingRequest.Builder()
            
            // No peers are added to the request
            val request = requestBuilder.build()

            // Results arrive on the main executor while the loop runs on Default. swarmPoses is a
            // ConcurrentHashMap so both threads can write to it.
            manager.startRanging(request, context.mainExecutor, object : RangingResultCallback() {
                override fun onRangingResults(results: List<RangingResult>) {
                    processRangingResults(results)
                }

                override fun onRangingFailure(code: Int) {
                    // Ignore RTT measurement failures
                }
            })
        } catch (ex: Exception) {
            // Current hardware or environment does not support RTT
        }
    }

    private fun processRangingResults(results: List<RangingResult>) {
        val now = System.currentTimeMillis()
        for (res in results) {
            if (res.status == RangingResult.STATUS_SUCCESS) {
                // distanceMm is in millimetres, so 1500 becomes 1.5 m.
                val distanceM = res.distanceMm / 1000.0
                val mac = res.macAddress?.toString() ?: continue
                
                // Derive the device id from the last 4 MAC characters
                val deviceId = "drone-${mac.takeLast(4)}"
                val friend = security.isFriend(deviceId)
                
                // Place using current compass yaw
                val placedPos = computePolarPosition(distanceM, currentYawDeg, 0.0)
                
                val pose = DronePose(
                    deviceId = deviceId,
                    position = placedPos,
                    distanceMeters = distanceM,
                    rangingMethod = "RTT (±30cm)",
                    lastUpdatedMs = now,
                    isFriend = friend
                )
                swarmPoses[deviceId] = pose
                
                if (friend) {
                    // Only friends become mesh neighbors. An unknown peer is never added to the
                    // mesh and is only logged when it is closer than 3 m.
                    mesh.updateNeighbor(deviceId, mac, distanceM)
                } else if (distanceM < 3.0) {
                    // COLLISION SHIELD ALERT: Unknown peer inside 3m radius!
                    LogStore.warn("swarm-ranging", "COLLISION SHIELD: Unknown target $deviceId at ${distanceM}m!")
                }
            }
        }
    }

    private fun updateSwarmPeerSummary() {
        val summaryLines = mutableListOf<String>()
        val cutoff = System.currentTimeMillis() - 10000L
        
        for ((id, pose) in swarmPoses) {
            // Entries older than 10 s are left out of the summary but stay in swarmPoses until
            // stop().
            if (pose.lastUpdatedMs > cutoff) {
                val distStr = String.format("%.2f", pose.distanceMeters)
                summaryLines.add(" └─ $id: ${distStr}m away [${pose.rangingMethod}]")
            }
        }
        // When no peer is fresh, the previous count and summary in AgentState are left as they
        // were.
        if (summaryLines.isNotEmpty()) {
            AgentState.swarmPeersCount = summaryLines.size
            AgentState.swarmPeersSummary = summaryLines.joinToString("\n")
        }
    }

    private fun computePolarPosition(distanceM: Double, yawDeg: Double, altM: Double): Vector3D {
        // Local coordinate space: North-up coordinate model
        // X = East/West, Y = North/South, Z = Up/Down
        // Compass Yaw: 0 is North, 90 is East, 180 is South, 270 is West
        val yawRad = Math.toRadians(yawDeg)
        // For example, yaw 0 with 10 m gives (0, 10) to the north, and yaw 90 gives (10, ~0) to
        // the east.
        val x = distanceM * sin(yawRad)
        val y = distanceM * cos(yawRad)
        val z = altM
        return Vector3D(x, y, z)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        val sensor = event.sensor ?: return

        when (sensor.type) {
            Sensor.TYPE_PRESSURE -> {
                // pressure sensor returns hPa (millibars)
                val pressure = event.values[0]
                // Compute sea-level altitude relative to standard reference pressure
                val altMslLive = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure).toDouble()
                
                // 1. Arming state:
                val currentlyArmed = AgentState.fcArmed

                // Record the ground baseline when:
                // - Receiving the first reading without a lock
                // - Or when the drone transitions from Disarmed to Armed (rising edge)
                if (groundBaselineAltMsl == null || (currentlyArmed && !wasArmedOnLastTick)) {
                    // The first pressure reading sets the datum, so the first reported altitude is
                    // 0. Each arming later moves the datum to the current reading.
                    groundBaselineAltMsl = altMslLive
                    if (currentlyArmed && !wasArmedOnLastTick) {
                        LogStore.info("phone-baro", "Launchpad Datum Locked upon ARMING: ${String.format("%.1f", altMslLive)} m MSL (0.0 m AGL)")
                    }
                }
                // This must run after the baseline check so that each disarmed-to-armed transition
                // rebases exactly once.
                wasArmedOnLastTick = currentlyArmed
                
                // 2. Normalize to the local launch altitude datum (0 AGL at Launchpad)
                val relAltAglLive = altMslLive - (groundBaselineAltMsl ?: altMslLive)
                
                currentAltitudeM = relAltAglLive
                
                // Update active global agent metrics state (using 0 AGL values)
                AgentState.baroAltitudeMeters = relAltAglLive
                AgentState.phoneBaroAltitudeMeters = relAltAglLive
                AgentState.phoneBaroAltMsl = altMslLive
            }
            Sensor.TYPE_ROTATION_VECTOR -> {
                val rotationMatrix = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                val orientation = FloatArray(3)
                SensorManager.getOrientation(rotationMatrix, orientation)
                // orientation[0]: Yaw (rad), orientation[1]: Pitch (rad), orientation[2]: Roll (rad)
                currentYawDeg = Math.toDegrees(orientation[0].toDouble())
                currentPitchDeg = Math.toDegrees(orientation[1].toDouble())
                currentRollDeg = Math.toDegrees(orientation[2].toDouble())
                
                // Update active global agent metrics state
                AgentState.imuYawDeg = currentYawDeg
                AgentState.imuPitchDeg = currentPitchDeg
                AgentState.imuRollDeg = currentRollDeg
                // The phone's own attitude, read by the IMU failover, extrinsic calibration and the recorder
                AgentState.phoneImuYawDeg = currentYawDeg
                AgentState.phoneImuPitchDeg = currentPitchDeg
                AgentState.phoneImuRollDeg = currentRollDeg
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
