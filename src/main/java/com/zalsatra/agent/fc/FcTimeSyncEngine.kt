package com.zalsatra.agent.fc

import android.os.SystemClock
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.router.MavlinkRouter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FcTimeSyncEngine(
    private val scope: CoroutineScope,
    private val router: MavlinkRouter
) {
    companion object {
        private const val TIMESYNC_MSG_ID = 111
        private const val SYNC_INTERVAL_MS = 1000L
    }

    @Volatile var isRunning = false; private set
    private var syncJob: Job? = null

    @Volatile var clockOffsetNs = 0L; private set
    @Volatile var filteredRttMs = 0.0; private set
    @Volatile var isLocked = false; private set
    private var alpha = 0.2

    fun start() {
        if (isRunning) return
        isRunning = true
        syncJob = scope.launch(Dispatchers.IO) {
            while (isActive && isRunning) {
                if (AgentState.fcConnected) sendTimeSyncPing()
                delay(SYNC_INTERVAL_MS)
            }
        }
        LogStore.info("timesync", "FcTimeSyncEngine started (MAVLink #111 auto-calibration active)")
    }

    fun stop() {
        isRunning = false
        syncJob?.cancel()
        isLocked = false
        AgentState.fcTimeSyncLocked = false
        LogStore.info("timesync", "FcTimeSyncEngine stopped")
    }

    private suspend fun sendTimeSyncPing() {
        val nowNs = SystemClock.elapsedRealtimeNanos()
        // The request carries tc1 = 0 and our send time in ts1. The FC fills tc1 with its clock
        // and echoes ts1, which is how RTT is measured on return.
        val payload = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).apply {
            putLong(0L)
            putLong(nowNs)
        }.array()
        val packet = buildMavlink2Packet(TIMESYNC_MSG_ID, payload)
        router.toFc(packet)
    }

    fun onTimeSyncReceived(tc1: Long, ts1: Long) {
        // A zero tc1 marks an incoming request rather than a reply to our ping.
        if (tc1 == 0L) {
            // FC is asking US for time (tc1 == 0 means FC requests our clock)
            // We respond: tc1 = our monotonic ns, ts1 = FC's ts1 (echo)
            scope.launch(Dispatchers.IO) {
                val payload = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).apply {
                    putLong(SystemClock.elapsedRealtimeNanos()) // our local clock as tc1
                    putLong(ts1)                                           // echo FC's ts1
                }.array()
                router.toFc(buildMavlink2Packet(TIMESYNC_MSG_ID, payload))
            }
            return
        }
        val nowNs = SystemClock.elapsedRealtimeNanos()
        val rttNs = nowNs - ts1
        // Only round trips in (0, 500 ms] are used, so stale or mismatched replies do not skew the
        // filter.
        if (rttNs <= 0 || rttNs > 500_000_000L) return
        val rttMs = rttNs / 1_000_000.0
        val oneWayNs = rttNs / 2
        // This assumes a symmetric link. For example, ts1 = 1000 ms, a reply at 1040 ms and tc1 =
        // 5020 ms give a one-way time of 20 ms and an offset of 4000 ms.
        val offsetNs = tc1 - (ts1 + oneWayNs)
        // The first sample seeds the filter directly instead of blending from zero.
        if (!isLocked) {
            filteredRttMs = rttMs
            clockOffsetNs = offsetNs
            isLocked = true
        } else {
            // The exponential average gives each new sample a weight of 0.2.
            filteredRttMs = alpha * rttMs + (1 - alpha) * filteredRttMs
            clockOffsetNs = (alpha * offsetNs + (1 - alpha) * clockOffsetNs).toLong()
        }
        AgentState.fcTimeSyncLocked = true
        AgentState.fcRttMs = filteredRttMs
        AgentState.fcTimeOffsetMs = clockOffsetNs / 1_000_000.0
    }

    private fun buildMavlink2Packet(msgId: Int, payload: ByteArray): ByteArray {
        val len = payload.size
        // The layout is a 10-byte MAVLink v2 header, then the payload, then a 2-byte CRC.
        val packet = ByteArray(10 + len + 2)
        packet[0] = 0xFD.toByte(); packet[1] = len.toByte()
        packet[2] = 0; packet[3] = 0; packet[4] = 0; packet[5] = 1; packet[6] = 0xBF.toByte()
        packet[7] = (msgId and 0xFF).toByte()
        packet[8] = ((msgId shr 8) and 0xFF).toByte()
        packet[9] = ((msgId shr 16) and 0xFF).toByte()
        System.arraycopy(payload, 0, packet, 10, len)
        // MAVLink X.25 CRC — CRC_EXTRA(111) = 34
        var crc = 0xFFFF
        // The CRC skips the 0xFD start marker at byte 0 and covers the rest of the header plus the
        // payload.
        for (i in 1 until 10 + len) {
            var tmp = (packet[i].toInt() and 0xFF) xor (crc and 0xFF)
            tmp = tmp xor ((tmp shl 4) and 0xFF)
            crc = ((crc shr 8) and 0xFFFF) xor ((tmp shl 8) and 0xFFFF) xor ((tmp shl 3) and 0xFFFF) xor ((tmp shr 4) and 0xFFFF)
        }
        val CRC_EXTRA = 34
        // The message-specific extra byte is folded in last, after all packet bytes.
        var tmp = (CRC_EXTRA and 0xFF) xor (crc and 0xFF)
        tmp = tmp xor ((tmp shl 4) and 0xFF)
        crc = ((crc shr 8) and 0xFFFF) xor ((tmp shl 8) and 0xFFFF) xor ((tmp shl 3) and 0xFFFF) xor ((tmp shr 4) and 0xFFFF)
        // The CRC is written low byte first.
        packet[10 + len] = (crc and 0xFF).toByte()
        packet[10 + len + 1] = ((crc shr 8) and 0xFF).toByte()
        return packet
    }
}
