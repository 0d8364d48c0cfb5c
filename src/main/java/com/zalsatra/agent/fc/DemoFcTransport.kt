package com.zalsatra.agent.fc

import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.mavlink.MavlinkEncoder
import com.zalsatra.agent.mavlink.MavlinkFrameParser
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * DemoFcTransport — a [FcTransport] with no hardware and no USB. It emits
 * a time-varying stream of MAVLink telemetry so the app can be demonstrated
 * and tested end-to-end in Demo mode: the virtual drone circles a home point,
 * with changing heading, altitude and climb rate, moving RC channels,
 * a decaying battery and periodic STATUSTEXT messages.
 *
 * The returned bytes are genuine MAVLink frames built via [MavlinkEncoder].
 *
 * Also emulates a minimal FC:
 *   - SET_MODE → sets [customMode]; heartbeat reflects it.
 *   - COMMAND_LONG MAV_CMD_COMPONENT_ARM_DISARM → sets [armed]; heartbeat
 *     reflects it immediately.
 *   - COMMAND_LONG MAV_CMD_DO_SET_MODE → sets [customMode]; heartbeat reflects it.
 *   - PARAM_REQUEST_LIST → replies with PARAM_VALUE for each of [params].
 *   - PARAM_SET → updates [params] and replies with PARAM_VALUE confirmation.
 * All responses are queued and returned by the next [read] before any telemetry.
 */
class DemoFcTransport : FcTransport {
    override val name = "demo:simulated-flight"
    override val baud = 0

    @Volatile private var open = false
    private var startMs = 0L
    private var tickCount = 0

    // ── Flight state ──────────────────────────────────────────────────────────
    @Volatile private var armed = true
    @Volatile private var customMode = 4   // 4 = ArduCopter GUIDED

    // ── Parameter store ───────────────────────────────────────────────────────
    private val params: LinkedHashMap<String, Float> = defaultParams()

    // ── Outgoing response queue ───────────────────────────────────────────────
    private val responseQueue = ConcurrentLinkedQueue<ByteArray>()

    // ── Incoming command decoder ──────────────────────────────────────────────
    // Handles SET_MODE, ARM/DISARM, DO_SET_MODE, PARAM_REQUEST_LIST, PARAM_SET.
    private val incoming = MavlinkFrameParser { f -> onIncoming(f) }

    // ── Telemetry emitter ────────────────────────────────────────────────────
    private val lat0 = 12.9716
    private val lon0 = 77.5946
    private val radiusDeg = 0.00045   // ~50 m circle
    private val homeAltM = 920.0

    override suspend fun open() {
        // startMs is the zero point for t and time_boot_ms in every tick. It is set before open so
        // the first read sees it.
        startMs = System.currentTimeMillis()
        open = true
        // Queue a startup STATUSTEXT burst so it is delivered by the first read.
        enqueue(statustext(6, "Nimbra demo mode active"))
        enqueue(statustext(6, "EKF3 IMU0 initialised"))
        enqueue(statustext(6, "GPS 1: detected as u-blox"))
        LogStore.info("fc", "demo telemetry source started (simulated flight)")
    }

    /**
     * Params:
     *  - buffer: caller's scratch array. Filled with up to [buffer].size bytes.
     *  - return: bytes written; −1 = EOF (transport closed).
     *
     * Behaviour:
     *  1. If any command responses are queued, drains as many as fit in [buffer] and returns.
     *  2. Otherwise sleeps 250 ms and returns one tick of telemetry frames
     *     (truncated to [buffer].size).
     */
    override suspend fun read(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
        if (!open) return@withContext -1

        // Drain any pending command responses first.
        if (responseQueue.isNotEmpty()) {
            var offset = 0
            while (true) {
                val next = responseQueue.peek() ?: break
                // If the oldest queued frame is larger than the whole buffer, nothing is copied.
                // It stays queued and this call falls through to telemetry.
                if (offset + next.size > buffer.size) break  // doesn't fit — leave for next call
                responseQueue.poll()
                System.arraycopy(next, 0, buffer, offset, next.size)
                offset += next.size
            }
            if (offset > 0) return@withContext offset
        }

        // Otherwise: normal 250 ms telemetry cadence.
        delay(250)
        val tick = buildTick()
        // Bytes of the tick past buffer.size are discarded, not carried into the next read, so
        // callers should pass a buffer that holds a full tick.
        val size = minOf(tick.size, buffer.size)
        System.arraycopy(tick, 0, buffer, 0, size)
        size
    }

    override suspend fun write(data: ByteArray) {
        // Parse the incoming MAVLink stream frame-by-frame. Each complete
        // frame triggers onIncoming() which may queue a response.
        incoming.feed(data, data.size)
    }

    override fun close() {
        open = false
        // After close, pending responses are discarded and read returns −1.
        responseQueue.clear()
    }

    // ── Incoming-command handler ──────────────────────────────────────────────

    private fun enqueue(frame: ByteArray) = responseQueue.add(frame)

    private fun onIncoming(f: MavlinkFrameParser.Frame) {
        val buf = ByteBuffer.wrap(f.payload).order(ByteOrder.LITTLE_ENDIAN)
        when (f.msgId) {
            // SET_MODE (#11): custom_mode(u32)@0
            11 -> {
                customMode = buf.getInt(0)
            }
            // COMMAND_LONG (#76): command(u16)@28
            76 -> {
                // COMMAND_LONG carries seven float params at offsets 0–24 before the command
                // field. The mask reads the field as unsigned.
                val command = buf.getShort(28).toInt() and 0xFFFF
                when (command) {
                    MavlinkEncoder.MAV_CMD_COMPONENT_ARM_DISARM -> {
                        // MAV_CMD_COMPONENT_ARM_DISARM: param1@0 >= 0.5 = arm
                        val param1 = buf.getFloat(0)
                        // Any param1 below 0.5, including 0, disarms. The heartbeat on the next
                        // tick reflects the change.
                        armed = param1 >= 0.5f
                        enqueue(commandAck(MavlinkEncoder.MAV_CMD_COMPONENT_ARM_DISARM, 0))
                    }
                    176 -> {
                        // MAV_CMD_DO_SET_MODE: param2@4 = custom_mode
                        customMode = buf.getFloat(4).toInt()
                        enqueue(commandAck(176, 0))
                    }
                    else -> { /* ignore unknown commands */ }
                }
            }
            // PARAM_REQUEST_LIST (#21):
            21 -> {
                // One PARAM_VALUE per entry is queued in map order. read() returns as many whole
                // frames as fit per call, so a long list spans several reads before telemetry
                // resumes.
                val total = params.size
                var idx = 0
                for ((id, value) in params) {
                    enqueue(paramValue(id, value, idx++, total))
                }
            }
            // PARAM_SET (#23): param_value(float)@0, param_id(char[16])@6
            23 -> {
                val value = buf.getFloat(0)
                val id = readParamId(f.payload, offset = 6)
                // An unknown param_id is ignored with no reply, and the store never gains new
                // keys.
                if (params.containsKey(id)) {
                    params[id] = value
                    // The index is the insertion position in the LinkedHashMap, the same index
                    // PARAM_REQUEST_LIST reports for this id.
                    val idx = params.keys.indexOf(id)
                    enqueue(paramValue(id, value, idx, params.size))
                }
            }
            else -> { /* ignore HEARTBEAT, REQUEST_DATA_STREAM, etc. */ }
        }
    }

    // ── Response builders ────────────────────────────────────────────────────

    /** Build a PARAM_VALUE (#22) frame for [id] = [value] at [index]/[count]. */
    private fun paramValue(id: String, value: Float, index: Int, count: Int): ByteArray {
        // PARAM_VALUE: param_value f32@0, param_count u16@4, param_index u16@6,
        //              param_id char[16]@8, param_type u8@24
        val b = buf(25) {
            putFloat(value)             // param_value @0
            putShort(count.toShort())   // param_count @4
            putShort(index.toShort())   // param_index @6
            val idBytes = id.toByteArray(Charsets.US_ASCII)
            // Ids longer than 16 bytes are truncated. Shorter ones are zero-padded, so the payload
            // is always exactly 25 bytes.
            put(idBytes, 0, minOf(idBytes.size, 16))
            repeat(16 - minOf(idBytes.size, 16)) { put(0) }  // null-pad
            put(9)                      // param_type MAV_PARAM_TYPE_REAL32
        }
        // The second argument is the CRC_EXTRA seed for the message ID (220 for PARAM_VALUE). If
        // it does not match the receiver's table, the checksum fails and the frame is dropped.
        return MavlinkEncoder.frame(22, 220, b)
    }

    /** Build a COMMAND_ACK (#77): command u16@0, result u8@2. */
    private fun commandAck(command: Int, result: Int): ByteArray {
        val b = buf(3) {
            putShort(command.toShort())
            put(result.toByte())    // MAV_RESULT_ACCEPTED = 0
        }
        return MavlinkEncoder.frame(77, 143, b)
    }

    /** Build a STATUSTEXT (#253): severity u8@0, text char[50]@1, id u16@51, chunk u8@53. */
    private fun statustext(severity: Int, text: String): ByteArray {
        val b = buf(54) {
            put(severity.toByte())
            val bytes = text.toByteArray(Charsets.US_ASCII)
            // Text past 50 bytes is cut. Shorter text is zero-padded to keep id and chunk_seq at
            // offsets 51 and 53.
            put(bytes, 0, minOf(bytes.size, 50))
            repeat(50 - minOf(bytes.size, 50)) { put(0) }
            putShort(0)     // id
            put(0)          // chunk_seq
        }
        return MavlinkEncoder.frame(253, 83, b)
    }

    /** Read a null-terminated char[16] from [payload] at [offset]. */
    private fun readParamId(payload: ByteArray, offset: Int): String {
        val sb = StringBuilder()
        // Reading stops at the first NUL or after 16 bytes, so a 16-character id with no
        // terminator is still read whole.
        for (i in offset until minOf(offset + 16, payload.size)) {
            val c = payload[i].toInt()
            if (c == 0) break
            sb.append(c.toChar())
        }
        return sb.toString()
    }

    // ── Telemetry builder ────────────────────────────────────────────────────

    private fun buildTick(): ByteArray {
        val t = (System.currentTimeMillis() - startMs) / 1000.0  // seconds
        val omega = 0.35 // rad/s orbit
        val relAlt = 30.0 + 10.0 * sin(t * 0.25) // 20–40 m above home
        val altMsl = homeAltM + relAlt
        val lat = lat0 + radiusDeg * cos(omega * t)
        val lon = lon0 + radiusDeg * sin(omega * t)
        // Position follows (cos ωt, sin ωt) in (north, east), so the direction of travel is ωt +
        // 90°. At t = 0 the drone is due north of home heading east (90). The double modulo keeps
        // the result in [0, 360) even for a negative angle.
        val heading = ((Math.toDegrees(omega * t) + 90.0) % 360.0 + 360.0) % 360.0
        val yaw = Math.toRadians(heading)
        val roll = Math.toRadians(15.0 * sin(omega * t))
        val pitch = Math.toRadians(4.0 * sin(t * 0.7))
        val groundspeed = 5.2
        // This is the time derivative of relAlt (10 × 0.25 = 2.5), so the reported climb agrees
        // with the altitude change.
        val climb = 2.5 * cos(0.25 * t)
        // The voltage falls 4 mV per second from 12600 and bottoms out at 11100 after 375 s. The
        // percentage falls 1 per 12 s and stops at 20 after 960 s.
        val battMv = (12600 - (t * 4).toInt()).coerceAtLeast(11100)
        val battPct = (100 - (t / 12).toInt()).coerceIn(20, 100)
        val tMs = (System.currentTimeMillis() - startMs).toInt()

        val out = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN)

        // HEARTBEAT — uses current armed/customMode state
        out.put(MavlinkEncoder.frame(0, 50, buf(9) {
            // Whatever customMode and armed were last set by SET_MODE, DO_SET_MODE or ARM/DISARM
            // is reported here on each tick.
            putInt(customMode)          // custom_mode @0 — ArduCopter mode number
            put(2)   // MAV_TYPE_QUADROTOR
            put(3)   // AP
            // base_mode: MAV_MODE_FLAG_SAFETY_ARMED=128 | MAV_MODE_FLAG_CUSTOM_MODE_ENABLED=1
            put(if (armed) 0x81.toByte() else 0x01.toByte())
            put(4)   // MAV_STATE_ACTIVE
            put(3)   // mavlink_version
        }))
        // SYS_STATUS (healthy sensors)
        val sensors = 0x0020042F
        out.put(MavlinkEncoder.frame(1, 124, buf(31) {
            putInt(sensors); putInt(sensors); putInt(sensors)
            putShort(320); putShort(battMv.toShort()); putShort(1050)
            putShort(0); putShort(0); putShort(0); putShort(0); putShort(0); putShort(0)
            put(battPct.toByte())
        }))
        // GPS_RAW_INT
        out.put(MavlinkEncoder.frame(24, 24, buf(30) {
            putLong(tMs.toLong() * 1000)
            putInt((lat * 1e7).toInt())
            putInt((lon * 1e7).toInt())
            putInt((altMsl * 1000).toInt())
            putShort(120)   // eph
            putShort(150)   // epv
            putShort((groundspeed * 100).toInt().toShort())
            // Headings up to 35999 cdeg exceed Short.MAX_VALUE. toShort keeps the low 16 bits, so
            // a receiver reading the field as u16 still gets 35999.
            putShort((heading * 100).toInt().toShort())
            put(3)          // 3D fix
            put(12)         // satellites visible
        }))
        // ATTITUDE (rad) — heading + roll/pitch
        out.put(MavlinkEncoder.frame(30, 39, buf(28) {
            putInt(tMs)
            putFloat(roll.toFloat()); putFloat(pitch.toFloat()); putFloat(yaw.toFloat())
            putFloat(0f); putFloat(0f); putFloat(0f)
        }))
        // GLOBAL_POSITION_INT — position, altitude, vertical speed and heading
        out.put(MavlinkEncoder.frame(33, 104, buf(28) {
            putInt(tMs)
            putInt((lat * 1e7).toInt()); putInt((lon * 1e7).toInt())
            putInt((altMsl * 1000).toInt())     // alt MSL mm
            putInt((relAlt * 1000).toInt())     // relative_alt mm
            // GLOBAL_POSITION_INT velocities are NED, so a positive climb is sent as negative vz.
            // For example, climb 2.5 m/s becomes −250.
            putShort(0); putShort(0); putShort((-climb * 100).toInt().toShort()) // vz: neg = up
            putShort((heading * 100).toInt().toShort()) // hdg cdeg
        }))
        // VFR_HUD
        out.put(MavlinkEncoder.frame(74, 20, buf(20) {
            putFloat(groundspeed.toFloat()); putFloat(groundspeed.toFloat())
            putFloat(altMsl.toFloat()); putFloat(climb.toFloat())
            putShort(heading.toInt().toShort()); putShort(55)
        }))
        // RC_CHANNELS — sticks move over time
        val ch1 = (1500 + 300 * sin(omega * t)).toInt()   // right-stick roll
        val ch2 = (1500 + 150 * sin(0.7 * t)).toInt()     // right-stick pitch
        out.put(MavlinkEncoder.frame(65, 118, buf(42) {
            putInt(tMs)
            putShort(ch1.toShort()); putShort(ch2.toShort())
            putShort(1450)      // ch3 throttle
            putShort(1500)      // ch4 yaw
            putShort(1000); putShort(2000); putShort(1500); putShort(1500) // ch5-8
            repeat(10) { putShort(0) }                  // ch9-18
            put(8); put((-56).toByte())                 // chancount, rssi
        }))
        // BATTERY_STATUS — per-cell voltages (mV)
        val cell = battMv / 4
        out.put(MavlinkEncoder.frame(147, 154, buf(36) {
            putInt((145 * t).toInt())           // current_consumed mAh
            putInt((30 * t).toInt())            // energy hJ
            putShort(2850)                      // temperature cdegC → 28.50 °C
            repeat(4) { putShort(cell.toShort()) }  // voltages[0..3] mV
            // A value of −1 (0xFFFF as u16) marks a cell slot as not present.
            repeat(6) { putShort(-1) }           // voltages[4..9] = unused
            putShort(1050)                       // current_battery cA → 10.50 A
            put(0); put(0)                       // id, battery_function
            put(3)                               // Li-Po
            put(battPct.toByte())
        }))
        // RADIO_STATUS
        out.put(MavlinkEncoder.frame(109, 185, buf(9) {
            putShort(0); putShort(0)                    // rxerrors, fixed
            put((-46).toByte()); put((-51).toByte())    // rssi, remrssi
            put((98).toByte()); put(38); put(40)        // txbuf, noise, remnoise
        }))

        // STATUSTEXT — a rotating message every 40 ticks (≈10 s)
        if (tickCount++ % 40 == 0) {
            val msg = when ((tickCount / 40) % 3) {
                0 -> "Demo: GUIDED orbit, batt ${battPct}%"
                1 -> "EKF3 healthy, GPS 3D fix, 12 sats"
                else -> "Vibration nominal, IMU temp 28C"
            }
            out.put(statustext(6, msg))
        }

        out.flip()
        // After flip, limit equals the bytes written, so only the frames actually built are
        // returned, not the full 1024.
        return out.array().copyOf(out.limit())
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun buf(size: Int, block: ByteBuffer.() -> Unit): ByteArray {
        // Fields must be put in MAVLink wire order: largest type first, as in these payloads.
        // Writing more than size bytes throws BufferOverflowException. The whole backing array is
        // returned, so unwritten trailing bytes are zero.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(block).array()
    }

    /** Default ArduCopter-like parameter set served to PARAM_REQUEST_LIST / PARAM_SET. */
    private fun defaultParams(): LinkedHashMap<String, Float> = linkedMapOf(
        "ATC_RAT_RLL_P"     to 0.135f,
        "ATC_RAT_RLL_I"     to 0.135f,
        "ATC_RAT_RLL_D"     to 0.0036f,
        "ATC_RAT_PIT_P"     to 0.135f,
        "ATC_RAT_PIT_I"     to 0.135f,
        "ATC_RAT_PIT_D"     to 0.0036f,
        "ATC_RAT_YAW_P"     to 0.18f,
        "ATC_RAT_YAW_I"     to 0.018f,
        "ATC_ANG_RLL_P"     to 4.5f,
        "ATC_ANG_PIT_P"     to 4.5f,
        "ATC_ANG_YAW_P"     to 4.5f,
        "INS_GYRO_FILTER"   to 20f,
        "INS_ACCEL_FILTER"  to 20f,
        "PSC_POSXY_P"       to 1.0f,
        "PSC_POSZ_P"        to 1.0f,
        "PSC_VELXY_P"       to 2.0f,
        "PSC_VELZ_P"        to 5.0f,
        "PSC_ACCZ_P"        to 0.5f,
        "PSC_ACCZ_I"        to 1.0f,
        "WPNAV_SPEED"       to 1000f,
        "WPNAV_RADIUS"      to 200f,
        "WPNAV_ACCEL"       to 250f,
        "RTL_ALT"           to 1500f,
        "LAND_SPEED"        to 50f,
        "BATT_CAPACITY"     to 5000f,
        "BATT_LOW_VOLT"     to 14.0f,
        "BATT_CRT_VOLT"     to 13.2f,
        "BATT_MONITOR"      to 4f,
        "FENCE_ENABLE"      to 0f,
        "FENCE_ALT_MAX"     to 100f,
        "FENCE_RADIUS"      to 300f,
        "GPS_TYPE"          to 1f,
        "COMPASS_ENABLE"    to 1f,
        "AHRS_EKF_TYPE"     to 3f,
        "EK3_ENABLE"        to 1f,
        "ARMING_CHECK"      to 1f,
        "FLTMODE1"          to 0f,
        "FLTMODE6"          to 6f,
        "THR_DZ"            to 100f,
        "PILOT_SPEED_UP"    to 250f,
        "ANGLE_MAX"         to 3000f,
        "FS_THR_ENABLE"     to 1f,
    )
}
