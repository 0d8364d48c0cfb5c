package com.zalsatra.agent.fc

import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.mavlink.MavlinkEncoder
import com.zalsatra.agent.router.MavlinkRouter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * PhoneGpsInjector — feeds the phone's GNSS fix to the FC as MAVLink GPS_INPUT (#232).
 *
 * Injects only while the navigation engine holds TIER 1B (FC GNSS unhealthy, phone GNSS
 * healthy), the phone has a live fix and an FC link is up. The FC must run a MAVLink GPS
 * driver (ArduPilot GPS_TYPE=14) on instance 0 to use the frames.
 */
class PhoneGpsInjector(
    private val scope: CoroutineScope,
    private val router: MavlinkRouter
) {
    companion object {
        private const val INJECT_INTERVAL_MS = 200L // 5 Hz
        private const val GPS_INPUT_ID = 232
        private const val GPS_INPUT_CRC_EXTRA = 151
        private const val MAV_COMP_ID_ONBOARD_COMPUTER = 191

        // GPS_INPUT_IGNORE_FLAGS for the fields the phone does not report
        private const val IGNORE_VDOP = 4
        private const val IGNORE_VEL_VERT = 16
        private const val IGNORE_SPEED_ACCURACY = 32
        private const val IGNORE_VERTICAL_ACCURACY = 128

        // Assumed user-equivalent range error (1σ, m) to turn the reported accuracy into HDOP
        private const val UERE_M = 4.0f

        // GPS epoch (1980-01-06) in Unix ms, and GPS−UTC leap seconds
        private const val GPS_EPOCH_UNIX_MS = 315_964_800_000L
        private const val GPS_LEAP_MS = 18_000L
        private const val WEEK_MS = 604_800_000L
        private const val EARTH_RADIUS_M = 6_371_000.0
    }

    @Volatile var isRunning = false; private set
    private var injectJob: Job? = null

    // Previous phone fix, for the direction of travel
    private var prevFixMs = 0L
    private var prevLat = 0.0
    private var prevLon = 0.0
    private var velNorth = 0f
    private var velEast = 0f

    fun start() {
        if (isRunning) return
        isRunning = true
        injectJob = scope.launch(Dispatchers.IO) {
            while (isActive && isRunning) {
                val inject = AgentState.activeNavTier ==
                        AutonomousNavDecisionEngine.NavTier.TIER_1B_PHONE_GNSS_BACKUP.displayName &&
                        AgentState.phoneGpsAlive && AgentState.fcConnected
                if (inject != AgentState.phoneGpsInjected) {
                    LogStore.info("gps-inject", if (inject) "injecting phone GNSS into FC (#232)" else "phone GNSS injection off")
                    AgentState.phoneGpsInjected = inject
                }
                if (inject) router.toFc(buildGpsInput())
                delay(INJECT_INTERVAL_MS)
            }
        }
        LogStore.info("gps-inject", "PhoneGpsInjector started (MAVLink #232 at 5 Hz in TIER 1B)")
    }

    fun stop() {
        isRunning = false
        injectJob?.cancel()
        AgentState.phoneGpsInjected = false
        LogStore.info("gps-inject", "PhoneGpsInjector stopped")
    }

    private fun buildGpsInput(): ByteArray {
        val lat = AgentState.phoneLat
        val lon = AgentState.phoneLon
        updateVelocity(lat, lon)

        val nowMs = System.currentTimeMillis()
        val gpsMs = nowMs - GPS_EPOCH_UNIX_MS + GPS_LEAP_MS
        val accuracy = AgentState.phoneGpsAccuracyM

        // 63-byte payload in MAVLink wire order (largest fields first)
        val payload = ByteBuffer.allocate(63).order(ByteOrder.LITTLE_ENDIAN)
        payload.putLong(nowMs * 1000)                        // time_usec
        payload.putInt((gpsMs % WEEK_MS).toInt())            // time_week_ms
        payload.putInt(Math.round(lat * 1e7).toInt())        // lat degE7
        payload.putInt(Math.round(lon * 1e7).toInt())        // lon degE7
        payload.putFloat(AgentState.phoneAltMsl.toFloat())   // alt (m MSL)
        payload.putFloat(accuracy / UERE_M)                  // hdop
        payload.putFloat(0f)                                 // vdop (ignored)
        payload.putFloat(velNorth)                           // vn
        payload.putFloat(velEast)                            // ve
        payload.putFloat(0f)                                 // vd (ignored)
        payload.putFloat(0f)                                 // speed_accuracy (ignored)
        payload.putFloat(accuracy)                           // horiz_accuracy
        payload.putFloat(0f)                                 // vert_accuracy (ignored)
        payload.putShort((IGNORE_VDOP or IGNORE_VEL_VERT or IGNORE_SPEED_ACCURACY or IGNORE_VERTICAL_ACCURACY).toShort())
        payload.putShort((gpsMs / WEEK_MS).toInt().toShort()) // time_week
        payload.put(0)                                        // gps_id
        payload.put(3)                                        // fix_type: 3D (phoneGpsAlive needs ≥4 sats)
        payload.put(AgentState.phoneSatellites.coerceAtMost(255).toByte())
        return MavlinkEncoder.frame(GPS_INPUT_ID, GPS_INPUT_CRC_EXTRA, payload.array(),
            AgentState.fcSystemId, MAV_COMP_ID_ONBOARD_COMPUTER)
    }

    /**
     * The phone gives ground speed but no course: the course is taken from the displacement
     * between successive fixes and scaled to the reported speed.
     */
    private fun updateVelocity(lat: Double, lon: Double) {
        val fixMs = AgentState.phoneGpsLastUpdateMs
        if (fixMs == prevFixMs) return
        if (prevFixMs != 0L) {
            val dNorth = Math.toRadians(lat - prevLat) * EARTH_RADIUS_M
            val dEast = Math.toRadians(lon - prevLon) * EARTH_RADIUS_M * cos(Math.toRadians(lat))
            val dist = hypot(dNorth, dEast)
            val speed = AgentState.phoneSpeedMs
            if (dist > 0.0) {
                velNorth = (speed * dNorth / dist).toFloat()
                velEast = (speed * dEast / dist).toFloat()
            } else if (speed == 0f) {
                velNorth = 0f; velEast = 0f
            }
        }
        prevFixMs = fixMs
        prevLat = lat
        prevLon = lon
    }
}
