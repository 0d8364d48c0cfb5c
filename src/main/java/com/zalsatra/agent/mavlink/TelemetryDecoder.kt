/*
 * Turns a raw MAVLink byte stream into vehicle telemetry. feed() hands bytes to a
 * MavlinkFrameParser, whose callback passes each complete frame to decode(), which dispatches on
 * the message id. Each handled message reads fixed little-endian payload offsets, keeps the values
 * in this class's volatile fields, copies them into the shared AgentState and stamps lastUpdateMs.
 * Some handlers read AgentState values written by others, so the landing flag set from a heartbeat
 * depends on the altitude last seen in a position message. TIMESYNC replies are forwarded to an
 * optional FcTimeSyncEngine.
 */
package com.zalsatra.agent.mavlink

import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.fc.FcTimeSyncEngine
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decode MAVLink telemetry frames into AgentState telemetry fields.
 *
 * Decodes: HEARTBEAT (#0), SYS_STATUS (#1), GPS_RAW_INT (#24), ATTITUDE (#30),
 * GLOBAL_POSITION_INT (#33), RC_CHANNELS (#65), VFR_HUD (#74), RADIO_STATUS (#109),
 * TIMESYNC (#111).
 */
class TelemetryDecoder {
    /**
     * Built with decode() as the callback for each complete frame it assembles.
     */
    val parser = MavlinkFrameParser { decode(it) }

    @Volatile var lat = 0.0
    @Volatile var lon = 0.0
    @Volatile var altMsl = 0.0
    @Volatile var altRel = 0.0
    @Volatile var heading = 0.0
    @Volatile var groundspeed = 0.0
    @Volatile var airspeed = 0.0
    @Volatile var climb = 0.0
    @Volatile var roll = 0.0
    @Volatile var pitch = 0.0
    @Volatile var yaw = 0.0
    @Volatile var mode = "UNKNOWN"
    @Volatile var armed = false
    @Volatile var batteryVoltage = 0.0
    @Volatile var batteryCurrent = 0.0
    /**
     * Stays -1 until a SYS_STATUS sets it, matching the MAVLink use of -1 for an unknown remaining
     * battery.
     */
    @Volatile var batteryRemaining = -1.0
    @Volatile var gpsFix = 0
    @Volatile var satellites = 0
    /**
     * Wall-clock time of the last handled message of any decoded type; unhandled ids leave it
     * unchanged.
     */
    @Volatile var lastUpdateMs = 0L

    // Vehicle/autopilot identity, captured from the HEARTBEAT fields already read in
    // decode() — MAV_AUTOPILOT_* / MAV_TYPE_* per the MAVLink common dialect.
    private var autopilot = 0
    private var vehicleType = 0

    /** Receives TIMESYNC replies from the flight controller when set. */
    var timeSyncEngine: FcTimeSyncEngine? = null

    fun feed(data: ByteArray, length: Int) {
        parser.feed(data, length)
    }

    private fun decode(frame: MavlinkFrameParser.Frame) {
        // MAVLink payloads are little-endian. Absolute get(index) reads leave the buffer position
        // alone, so fields can be read in any order; an offset past the payload end throws
        // IndexOutOfBoundsException, and only the RC_CHANNELS case checks the size first.
        val p = ByteBuffer.wrap(frame.payload).order(ByteOrder.LITTLE_ENDIAN)
        when (frame.msgId) {
            0 -> { // HEARTBEAT
                if (frame.componentId != 1) {return} // autopilot component only
                // custom_mode is unsigned 32-bit, so masking the sign-extended Int into a Long
                // keeps large values positive, e.g. -1 becomes 4294967295.
                val customMode = p.getInt(0).toLong() and 0xFFFFFFFFL
                // Type and autopilot are stored before the GCS check, so a skipped GCS heartbeat
                // still overwrites them.
                vehicleType = p.get(4).toInt() and 0xFF
                autopilot = p.get(5).toInt() and 0xFF
                val baseMode = p.get(6).toInt() and 0xFF
                // Skip GCS heartbeats (MAV_TYPE_GCS) — only track the flight controller.
                if (vehicleType == 6) {return}

                // Reaching here marks the flight controller as linked; nothing in this class
                // clears these flags again.
                AgentState.lastHeartbeatMs = System.currentTimeMillis()
                AgentState.fcConnected = true
                AgentState.fcAvail = true
                AgentState.fcSystemId = frame.systemId
                AgentState.fcComponentId = frame.componentId
                AgentState.fcFirmware = when (autopilot) {
                    3 -> "ardupilot" // MAV_AUTOPILOT_ARDUPILOTMEGA
                    12 -> "px4" // MAV_AUTOPILOT_PX4
                    else -> "unknown"
                }

                // MAV_MODE_FLAG_SAFETY_ARMED
                armed = (baseMode and 0x80) != 0
                mode = FlightModes.name(autopilot, vehicleType, customMode)
                AgentState.fcArmed = armed
                AgentState.fcFlightMode = mode
                // Uses the altitude from the latest GLOBAL_POSITION_INT, e.g. RTL at 12 m counts
                // as landing while RTL at 40 m does not; VFR_HUD recomputes this flag with broader
                // rules.
                AgentState.isLandingPhase = mode.equals("LAND", ignoreCase = true) ||
                    (mode.equals("RTL", ignoreCase = true) && AgentState.fcAltRelMeters < 15)
                touch()
            }
            1 -> { // SYS_STATUS
                // Voltage is unsigned millivolts (12600 gives 12.6 V), current is signed centiamps
                // (1550 gives 15.5 A), and remaining is a signed percent byte, so -1 stays -1.
                batteryVoltage = (p.getShort(14).toInt() and 0xFFFF) / 1000.0
                batteryCurrent = p.getShort(16).toInt() / 100.0
                batteryRemaining = p.get(30).toInt().toDouble()
                AgentState.fcBatteryVoltage = batteryVoltage
                AgentState.fcBatteryCurrent = batteryCurrent
                AgentState.fcBatteryRemaining = batteryRemaining
                touch()
            }
            24 -> { // GPS_RAW_INT
                gpsFix = p.get(28).toInt() and 0xFF
                satellites = p.get(29).toInt() and 0xFF
                AgentState.fcGpsFixType = gpsFix
                AgentState.fcSatellites = satellites
                touch()
            }
            30 -> { // ATTITUDE
                // Roll/pitch/yaw arrive in radians.
                roll = p.getFloat(4).toDouble()
                pitch = p.getFloat(8).toDouble()
                yaw = p.getFloat(12).toDouble()
                // AgentState receives degrees while the fields above keep radians, e.g. 0.5236 rad
                // becomes about 30.0 degrees.
                AgentState.fcImuRollDeg = Math.toDegrees(roll)
                AgentState.fcImuPitchDeg = Math.toDegrees(pitch)
                AgentState.fcImuYawDeg = Math.toDegrees(yaw)
                // Mirror the same angles into the generic IMU fields.
                AgentState.imuRollDeg = AgentState.fcImuRollDeg
                AgentState.imuPitchDeg = AgentState.fcImuPitchDeg
                AgentState.imuYawDeg = AgentState.fcImuYawDeg
                touch()
            }
            33 -> { // GLOBAL_POSITION_INT
                // Latitude and longitude are degrees times 1e7 (473977420 gives 47.397742),
                // altitudes are millimetres, and heading is unsigned centidegrees (9000 gives
                // 90.0).
                lat = p.getInt(4) / 1e7
                lon = p.getInt(8) / 1e7
                altMsl = p.getInt(12) / 1000.0
                altRel = p.getInt(16) / 1000.0
                heading = (p.getShort(26).toInt() and 0xFFFF) / 100.0
                AgentState.fcLat = lat
                AgentState.fcLon = lon
                AgentState.fcAltMslMeters = altMsl
                AgentState.fcAltRelMeters = altRel
                AgentState.fcHeadingDeg = heading
                
                AgentState.droneLat = lat
                AgentState.droneLon = lon

                // Relative altitude backs the barometric altitude only once above ground level.
                if (altRel > 0.1) {
                    AgentState.baroAltitudeMeters = altRel
                }
                touch()
            }
            74 -> { // VFR_HUD
                // Airspeed is kept only in this class and not copied to AgentState; the float at
                // offset 8 is skipped.
                airspeed = p.getFloat(0).toDouble()
                groundspeed = p.getFloat(4).toDouble()
                climb = p.getFloat(12).toDouble()
                AgentState.fcGroundSpeed = groundspeed
                AgentState.fcClimbRate = climb

                // Landing phase from the flight mode, or from a low-altitude descent.
                val phase = AgentState.fcFlightMode
                // Uses contains, so any mode name holding LAND matches. The last clause works in
                // any mode: armed, climbing at -0.5 m/s at 6 m sets the flag. Each clause reads
                // the last stored mode and altitude.
                AgentState.isLandingPhase = phase.contains("LAND", ignoreCase = true) ||
                    (phase.contains("RTL", ignoreCase = true) && AgentState.fcAltRelMeters < 15) ||
                    (phase.equals("AUTO", ignoreCase = true) && climb < -0.2 && AgentState.fcAltRelMeters < 15) ||
                    (AgentState.fcArmed && climb < -0.4 && AgentState.fcAltRelMeters < 8)
                touch()
            }
            109 -> { // RADIO_STATUS
                // Reads rssi, remote rssi and noise at offsets 4, 5 and 7; offset 6 is not read.
                val rssi = p.get(4).toInt() and 0xFF
                val remRssi = p.get(5).toInt() and 0xFF
                val noise = p.get(7).toInt() and 0xFF
                
                // Link quality scales the 0 to 255 byte linearly, so 200 gives 78%. The dBm value
                // maps the same byte onto about -100 to 0, so 200 gives 78 - 100 = -22, and 0
                // gives -120.
                val lqPercent = (rssi / 255.0 * 100.0).toInt().coerceIn(0, 100)
                val dbm = if (rssi > 0) (rssi / 2.55).toInt() - 100 else -120
                
                AgentState.elrsLinkQuality = lqPercent
                AgentState.elrsRssiDb = dbm
                AgentState.elrsRemRssiDb = if (remRssi > 0) (remRssi / 2.55).toInt() - 100 else -120
                AgentState.elrsNoiseFloor = noise
                // Counts as connected above 5%, which means an rssi byte of 16 or more (15 gives
                // 5%).
                AgentState.elrsConnected = lqPercent > 5
                AgentState.elrsLastUpdateMs = System.currentTimeMillis()
                touch()
            }
            65 -> { // RC_CHANNELS
                // The rssi byte follows the 18 channel values and the channel count.
                if (frame.payload.size >= 42) {
                    val rssi = p.get(41).toInt() and 0xFF
                    // A zero rssi leaves the link fields as they were, so values from the previous
                    // RADIO_STATUS or RC_CHANNELS remain.
                    if (rssi > 0) {
                        val lqPercent = (rssi / 255.0 * 100.0).toInt().coerceIn(0, 100)
                        AgentState.elrsLinkQuality = lqPercent
                        AgentState.elrsConnected = lqPercent > 5
                        AgentState.elrsLastUpdateMs = System.currentTimeMillis()
                    }
                }
                touch()
            }
            111 -> { // TIMESYNC
                // Two signed 64-bit values are passed on unchanged. With no engine set, the reply
                // is dropped but still refreshes lastUpdateMs.
                val tc1 = p.getLong(0)
                val ts1 = p.getLong(8)
                timeSyncEngine?.onTimeSyncReceived(tc1, ts1)
                touch()
            }
            else -> Unit
        }
    }

    private fun touch() {
        lastUpdateMs = System.currentTimeMillis()
    }
}
