/*
 * Turns the autopilot id, vehicle type and custom mode from a MAVLink heartbeat into a display
 * name. ArduPilot modes come straight from one of two tables chosen by airframe, while PX4 modes
 * are unpacked from bit fields of the custom mode first. Values with no table entry fall back to
 * "MODE(n)".
 */
package com.zalsatra.agent.mavlink

/** Human-readable flight modes, derived from the autopilot and airframe class. */
object FlightModes {

    private val arduCopter = mapOf(
        0 to "STABILIZE", 1 to "ACRO", 2 to "ALT_HOLD", 3 to "AUTO", 4 to "GUIDED",
        5 to "LOITER", 6 to "RTL", 7 to "CIRCLE", 9 to "LAND", 11 to "DRIFT",
        13 to "SPORT", 14 to "FLIP", 15 to "AUTOTUNE", 16 to "POSHOLD",
        17 to "BRAKE", 18 to "THROW", 19 to "AVOID_ADSB", 20 to "GUIDED_NOGPS",
        21 to "SMART_RTL", 22 to "FLOWHOLD", 23 to "FOLLOW", 24 to "ZIGZAG",
        25 to "SYSTEMID", 26 to "AUTOROTATE", 27 to "AUTO_RTL",
    )

    private val arduPlane = mapOf(
        0 to "MANUAL", 1 to "CIRCLE", 2 to "STABILIZE", 3 to "TRAINING", 4 to "ACRO",
        5 to "FBWA", 6 to "FBWB", 7 to "CRUISE", 8 to "AUTOTUNE", 10 to "AUTO",
        11 to "RTL", 12 to "LOITER", 13 to "TAKEOFF", 14 to "AVOID_ADSB",
        15 to "GUIDED", 17 to "QSTABILIZE", 18 to "QHOVER", 19 to "QLOITER",
        20 to "QLAND", 21 to "QRTL", 22 to "QAUTOTUNE", 23 to "QACRO", 24 to "THERMAL",
    )

    private val px4Main = mapOf(
        1 to "MANUAL", 2 to "ALTCTL", 3 to "POSCTL", 4 to "AUTO", 5 to "ACRO",
        6 to "OFFBOARD", 7 to "STABILIZED", 8 to "RATTITUDE",
    )
    private val px4AutoSub = mapOf(
        1 to "AUTO.READY", 2 to "AUTO.TAKEOFF", 3 to "AUTO.LOITER", 4 to "AUTO.MISSION",
        5 to "AUTO.RTL", 6 to "AUTO.LAND", 8 to "AUTO.FOLLOW", 9 to "AUTO.PRECLAND",
    )

    fun name(autopilot: Int, vehicleType: Int, customMode: Long): String = when (autopilot) {
        3 -> { // MAV_AUTOPILOT_ARDUPILOTMEGA
            // vehicle type 1 = MAV_TYPE_FIXED_WING
            val m = (if (vehicleType == 1) arduPlane else arduCopter)
            m[customMode.toInt()] ?: "MODE($customMode)"
        }
        12 -> { // MAV_AUTOPILOT_PX4
            // PX4 keeps the main mode in bits 16–23 and the sub mode in bits 24–31, so customMode
            // 0x04040000 gives main 4 and sub 4, which is "AUTO.MISSION".
            val main = ((customMode shr 16) and 0xFF).toInt()
            val sub = ((customMode shr 24) and 0xFF).toInt()
            // An unknown AUTO sub mode still reads "AUTO", and an unknown main mode shows only the
            // main number, not the whole custom mode.
            if (main == 4) px4AutoSub[sub] ?: "AUTO" else px4Main[main] ?: "MODE($main)"
        }
        else -> "MODE($customMode)"
    }
}
