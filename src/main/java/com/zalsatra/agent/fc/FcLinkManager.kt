package com.zalsatra.agent.fc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ServiceRegistry
import com.zalsatra.agent.router.MavlinkRouter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive

/**
 * Owns the single FC link. A transport is chosen from `mavlink.source`
 * (USB serial, UDP, TCP or demo; any other value prefers USB and falls
 * back to UDP), its bytes are pumped into `MavlinkRouter`, and the link
 * is reopened with a growing backoff whenever it drops.
 *
 * Call `start()` to begin discovery/connection and `stop()` for a clean
 * shutdown. Outbound bytes from the router are written to whichever
 * transport is live.
 */
class FcLinkManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val router: MavlinkRouter,
) {
    companion object {
        /** MSP v1 request for the FC variant (Betaflight / INAV identification). */
        private val MSP_FC_VARIANT_REQUEST = byteArrayOf(
            '$'.code.toByte(), // 0x24
            'M'.code.toByte(), // 0x4d
            '<'.code.toByte(), // 0x3c
            0x00, // data size
            0x02, // command (FC Variant)
            0x02  // checksum (0 xor 2)
        )
    }

    /** Baud rates tried in turn while no heartbeat arrives on an auto USB link. */
    private val baudCandidates = listOf(115200, 57600, 921600, 230400, 500000)

    private var job: Job? = null
    /** One restart at a time: two at once (a USB attach and the fallback poll) would each start a loop. */
    private val restartLock = Mutex()

    @Volatile
    internal var transport: FcTransport? = null

    private var usbEventsRegistered = false

    /**
     * Raised when a USB device is attached or detached at runtime, so a
     * scan waiting for an FC (or an active session trying to recover
     * after an unplug) reacts immediately instead of waiting out its
     * next backoff timer.
     */
    private val usbEvents = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent?) {
            when (intent?.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val source = AgentConfig.getString("mavlink.source", "auto")
                    // A null transport also counts as not USB, so an attach during a scan triggers
                    // a restart.
                    val isUdpFallbackActive = transport !is UsbSerialFcTransport
                    if (isUdpFallbackActive && (source == "auto" || source == "usb")) {
                        LogStore.info("fc", "USB device attached; reselecting transport")
                        scope.launch { restart() }
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // Closing the live link is enough to unblock the
                    // session's read() and let runLoop pick up cleanly
                    // on its next iteration.
                    if (transport is UsbSerialFcTransport) {
                        LogStore.info("fc", "USB device detached; closing link")
                        // Closing makes the pending read() return a negative value, which ends
                        // pump().
                        transport?.close()
                    }
                }
            }
        }
    }

    fun start() {
        if (!usbEventsRegistered) {
            val filter = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            // Not exported, so only system broadcasts reach this receiver.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) context.registerReceiver(usbEvents, filter, Context.RECEIVER_NOT_EXPORTED)
            else context.registerReceiver(usbEvents, filter)
            usbEventsRegistered = true
        }
        job = scope.launch { runLoop() }
        // The lambda reads the field on each write. Bytes sent while no link is live are dropped.
        router.fcWriter = { bytes -> transport?.write(bytes) }
        ServiceRegistry.markRunning("zalsatra-mavlink-router")
    }

    /**
     * Tear down all existing FC connections and active probes, then re-start the connection selection loop.
     */
    suspend fun restart() = restartLock.withLock {
        // The job is captured before stopLink() nulls it. Joining it lets the old loop's finally
        // block run before a second loop starts.
        val currentJob = job
        stopLink()
        currentJob?.join()

        job = scope.launch { runLoop() }
        router.fcWriter = { bytes -> transport?.write(bytes) }
        ServiceRegistry.markRunning("zalsatra-mavlink-router")
    }

    fun stop() {
        stopLink()
        router.fcWriter = null
        if (usbEventsRegistered) {
            // Unregistering can throw if the receiver is already gone. The failure is ignored so
            // that stop() still completes.
            runCatching { context.unregisterReceiver(usbEvents) }
            usbEventsRegistered = false
        }
    }


    private fun stopLink() {
        job?.cancel()
        job = null
        transport?.close()
        transport = null
        AgentState.fcConnected = false
        AgentState.transportOpen = false
        ServiceRegistry.markStopped("zalsatra-mavlink-router")
    }

    // --- connect → demux → backoff → reconnect ------------------------

    private suspend fun runLoop() {
        // Backoff runs 1, 2, 4, 8, 15, 15 s. A successful open resets it to 1 s.
        var backoffMs = 1_000L
        while (scope.isActive) {
            val t = selectTransport()
            if (t == null) {
                AgentState.fcConnected = false
                AgentState.transportOpen = false
                AgentState.fcPort = ""
                // With no transport available, this polls every 3 s regardless of backoff.
                delay(3_000)
                continue
            }
            try {
                t.open()
                transport = t
                AgentState.transportOpen = true
                AgentState.fcPort = t.name
                AgentState.fcBaud = t.baud
                AgentState.fcConnected = true // optimistic until heartbeat absent
                // Variant guess for the USB path; demux detects MSP from
                // the byte stream for all paths.
                AgentState.fcVariant =
                    (t as? UsbSerialFcTransport)?.guessedVariant ?: "unknown"
                AgentState.statusDirty = true
                backoffMs = 1_000
                pump(t)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LogStore.warn("fc", "connect ${t.name} failed: ${e.message}")
            } finally {
                t.close()
                // Cleared only if it is still this transport, so a transport set by a newer loop
                // is left alone.
                if (transport === t) transport = null
                AgentState.fcConnected = false
                AgentState.transportOpen = false
                AgentState.statusDirty = true
            }
            delay(backoffMs)
            backoffMs = min(backoffMs * 2, 15_000)
        }
    }

    /** Read loop: transport → MavlinkRouter.fromFc → (distributed by router). */
    private suspend fun pump(t: FcTransport) {
        val buf = ByteArray(4096)
        var lastProbeSwitch = System.currentTimeMillis()
        var lastMspProbe = 0L
        var mspFc = AgentState.fcVariant == "betaflight" || AgentState.fcVariant == "inav"
        val isAuto = (t is UsbSerialFcTransport) && AgentConfig.getString("mavlink.source") == "auto"
        // An unknown baud maps to index 0, so the first switch goes to 57600.
        var probeIdx = baudCandidates.indexOf(t.baud).coerceAtLeast(0)
        var lastUsbPoll = 0L

        while (scope.isActive) {
            // A result of 0 means no data yet. The probe and poll checks below still run on every
            // pass.
            val n = t.read(buf)
            if (n < 0) {
                LogStore.warn("fc", "link ${t.name} closed")
                break // fall out of pump → runLoop reselects/reconnects
            }
            if (n > 0) {
                router.fromFc(buf, n)
                if (!mspFc && detectMsp(buf, n)) {
                    mspFc = true
                    LogStore.info("fc", "MSP FC identified (${AgentState.fcVariant}); MAVLink probe off")
                }
            }
            val now = System.currentTimeMillis()

            // Safe Auto-Fallback: Proactive check for USB drivers while on UDP
            if (t is UdpFcTransport && AgentConfig.getString("mavlink.source", "auto") == "auto") {
                // lastUsbPoll starts at 0, so the first USB driver check runs immediately.
                if (now - lastUsbPoll > 2000) {
                    lastUsbPoll = now
                    if (UsbSerialFcTransport.findDrivers(context).isNotEmpty()) {
                        LogStore.info("fc", "USB FC detected during UDP fallback; switching to USB link")
                        scope.launch { restart() }
                        // restart() cancels this loop, and the break stops reading in the
                        // meantime.
                        break
                    }
                }
            }

            // Auto USB link without a heartbeat: probe for MSP and rotate baud rates
            if (isAuto && !mspFc && !AgentState.mavlinkAlive) {
                // MSP fallback identification
                if (now - lastMspProbe > 2000) {
                    t.write(MSP_FC_VARIANT_REQUEST)
                    lastMspProbe = now
                }

                // Active baud probe rotation
                if (now - lastProbeSwitch > 4000) {
                    // Rotation from 115200 gives 57600, then 921600, 230400, 500000, and then
                    // wraps back to 115200.
                    probeIdx = (probeIdx + 1) % baudCandidates.size
                    val nextBaud = baudCandidates[probeIdx]
                    LogStore.info("fc", "no heartbeat, probing baud $nextBaud")
                    AgentConfig.set("mavlink.baud_rate", JsonPrimitive(nextBaud))
                    // The new baud is stored before the break, because selectTransport reads it
                    // when building the next USB transport.
                    break // runLoop reselects the transport with the new baud
                }
            }

            // Keep telemetry streams requested while the FC is alive
            if (AgentState.mavlinkAlive) {
                requestDataStreams(t)
                // The probe timer is reset while a heartbeat or MSP is present, so only 4 s of
                // silence triggers a baud switch.
                lastProbeSwitch = now
            } else if (mspFc) {
                lastProbeSwitch = now
            }
        }
    }

    private var lastStreamRequestMs = 0L

    /** Request high-frequency telemetry streaming from the FC */
    private suspend fun requestDataStreams(t: FcTransport) {
        val now = System.currentTimeMillis()
        // This timestamp is a class field, so the 2 s throttle also holds across reconnects.
        if (now - lastStreamRequestMs < 2000) return // at most once every 2 seconds
        lastStreamRequestMs = now

        // An ID of 0 means none is known yet, so ID 1 is addressed instead.
        val targetSys = if (AgentState.fcSystemId != 0) AgentState.fcSystemId else 1
        val targetComp = if (AgentState.fcComponentId != 0) AgentState.fcComponentId else 1

        val streams = intArrayOf(0 /* ALL */, 1 /* RAW_SENSORS */, 2 /* EXTENDED_STATUS */, 6 /* POSITION */, 10 /* EXTRA1 */, 11 /* EXTRA2 */)
        for (req in streams) {
            // This payload is 6 bytes: a uint16 rate, then target system, target component, stream
            // ID and start_stop.
            val bb = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
            bb.putShort(10) // req_message_rate
            bb.put(targetSys.toByte())
            bb.put(targetComp.toByte())
            bb.put(req.toByte())
            bb.put(1.toByte()) // start_stop
            val pkt = buildMavlink2Packet(66, bb.array(), 148) // MSG_ID 66 (REQUEST_DATA_STREAM)
            // A failed write is ignored, so the remaining stream requests are still sent.
            runCatching { t.write(pkt) }
        }

        // CMD_SET_MESSAGE_INTERVAL (ID 511) for ATTITUDE (ID 30) every 50ms (20Hz)
        val cmdBb = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN)
        // The 33-byte COMMAND_LONG payload is seven floats (28), then the uint16 command, then
        // three uint8 fields. This follows the MAVLink wire order, largest fields first.
        cmdBb.putFloat(30f)     // param1: ATTITUDE message ID
        cmdBb.putFloat(50000f)  // param2: interval in microseconds (50ms)
        cmdBb.putFloat(0f)      // param3
        cmdBb.putFloat(0f)      // param4
        cmdBb.putFloat(0f)      // param5
        cmdBb.putFloat(0f)      // param6
        cmdBb.putFloat(0f)      // param7
        cmdBb.putShort(511)     // command
        cmdBb.put(targetSys.toByte())
        cmdBb.put(targetComp.toByte())
        cmdBb.put(0.toByte())   // confirmation
        val cmdPkt = buildMavlink2Packet(76, cmdBb.array(), 152) // MAV_MSG_ID_COMMAND_LONG
        runCatching { t.write(cmdPkt) }
    }

    /** Public API to build and transmit an arbitrary MAVLink 2 packet on the live transport */
    fun sendCustomMavlinkPacket(msgId: Int, payload: ByteArray, crcExtra: Int) {
        val packet = buildMavlink2Packet(msgId, payload, crcExtra)
        // The packet is built on the caller's thread and written on IO. It is a silent no-op with
        // no transport, and write errors are swallowed.
        scope.launch(Dispatchers.IO) {
            runCatching { transport?.write(packet) }
        }
    }

    /**
     * Frames a MAVLink 2 packet with a fixed header: sequence 0, system ID 1, component ID 0xBF,
     * no flags and no signature.
     */
    private fun buildMavlink2Packet(msgId: Int, payload: ByteArray, crcExtra: Int): ByteArray {
        val payloadLen = payload.size
        // 10 header bytes, then the payload, then a 2-byte CRC. A 6-byte payload gives an 18-byte
        // packet.
        val packet = ByteArray(10 + payloadLen + 2)
        packet[0] = 0xFD.toByte()
        // Only the low 8 bits of the size are kept, so payloads over 255 bytes would carry a wrong
        // length.
        packet[1] = payloadLen.toByte()
        packet[2] = 0x00
        packet[3] = 0x00
        packet[4] = 0x00
        packet[5] = 0x01
        packet[6] = 0xBF.toByte()
        // The message ID is 24-bit little-endian. For example, 66 becomes 42 00 00.
        packet[7] = (msgId and 0xFF).toByte()
        packet[8] = ((msgId shr 8) and 0xFF).toByte()
        packet[9] = ((msgId shr 16) and 0xFF).toByte()
        System.arraycopy(payload, 0, packet, 10, payloadLen)
        
        // Compute CRC
        var crc = 0xFFFF
        // The X.25 CRC starts at 0xFFFF and covers bytes 1 through the end of the payload. The
        // 0xFD start byte is excluded.
        for (i in 1 until 10 + payloadLen) {
            val byte = packet[i].toInt() and 0xFF
            val tmp = byte xor (crc and 0xFF)
            val tmp2 = (tmp xor (tmp shl 4)) and 0xFF
            crc = ((crc shr 8) xor (tmp2 shl 8) xor (tmp2 shl 3) xor (tmp2 shr 4)) and 0xFFFF
        }
        // crcExtra is folded in as one final byte. A value that does not match msgId makes
        // receivers drop the packet.
        val tmp = crcExtra xor (crc and 0xFF)
        val tmp2 = (tmp xor (tmp shl 4)) and 0xFF
        crc = ((crc shr 8) xor (tmp2 shl 8) xor (tmp2 shl 3) xor (tmp2 shr 4)) and 0xFFFF
        // The CRC goes out low byte first.
        packet[10 + payloadLen] = (crc and 0xFF).toByte()
        packet[10 + payloadLen + 1] = ((crc shr 8) and 0xFF).toByte()
        return packet
    }

    /** Identify a Betaflight/INAV FC from its MSP response:
     *  `$ M > <size:1> <cmd:1>` where cmd=2 (FC_VARIANT) and the first
     *  4 payload bytes equal "INAV"; any other response is taken as
     *  Betaflight. */
    private fun detectMsp(buf: ByteArray, n: Int): Boolean {
        var i = 0
        // Stops 5 bytes before n so that buf[i + 4] stays inside the data read. A header split
        // across two reads is not seen.
        while (i <= n - 5) {
            if (buf[i] == '$'.code.toByte() && buf[i + 1] == 'M'.code.toByte() &&
                buf[i + 2] == '>'.code.toByte()
            ) {
                val size = buf[i + 3].toInt() and 0xFF
                val cmd = buf[i + 4].toInt() and 0xFF
                // This sets the shared variant as a side effect. INAV is recognised only when the
                // 4 payload bytes arrive in the same read.
                AgentState.fcVariant =
                    if (cmd == 2 && size >= 4 && i + 5 + 4 <= n &&
                        String(buf, i + 5, 4, Charsets.US_ASCII) == "INAV"
                    ) "inav" else "betaflight"
                return true
            }
            i++
        }
        return false
    }

    /** Build the candidate transport for `mavlink.source`, or null if
     *  nothing suitable is available yet. */
    private fun selectTransport(): FcTransport? {
        val source: String = AgentConfig.getString("mavlink.source", "auto")
        val usbBaud = AgentConfig.getInt("mavlink.baud_rate", 115200)

        AgentState.fcSource = source

        return when (source) {
            "usb" -> firstUsb(usbBaud)
            "udp" -> UdpFcTransport(AgentConfig.getInt("mavlink.udp_port", 14550))
            "tcp" -> {
                val host = AgentConfig.getString("mavlink.tcp_host")
                // An empty host yields no transport, so runLoop retries every 3 s.
                if (host.isNotEmpty()) {
                    TcpFcTransport(host, AgentConfig.getInt("mavlink.tcp_port", 5760))
                } else null
            }
            "demo" -> DemoFcTransport()
            else -> firstUsb(usbBaud) ?: UdpFcTransport(AgentConfig.getInt("mavlink.udp_port", 14550))
        }
    }

    /** Take the first USB serial driver found as a transport, or null if none. */
    private fun firstUsb(baudRate: Int): FcTransport? {
        // With several drivers, only the first one is used.
        val driver = UsbSerialFcTransport.findDrivers(context).firstOrNull() ?: return null
        return UsbSerialFcTransport(context, driver, baudRate)
    }

    /** Enumerate candidate FC ports. Pairs are (portName, label). */
    fun listPorts(): List<Pair<String, String>> =
        UsbSerialFcTransport.findDrivers(context).map { d ->
            val device = d.device
            "usb:${device.deviceName}" to (device.productName
                ?: "USB serial (VID ${device.vendorId.toString(16)} PID ${device.productId.toString(16)})")
        }
}
