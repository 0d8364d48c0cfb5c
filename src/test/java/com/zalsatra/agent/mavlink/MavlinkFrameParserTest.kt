package com.zalsatra.agent.mavlink

import com.zalsatra.agent.core.AgentState
import org.junit.Assert.assertEquals
import org.junit.Test

class MavlinkFrameParserTest {
    /** Writes the frame's checksum into its last two bytes, as a sender does. */
    private fun crc(f: ByteArray, crcExtra: Int) = f.also {
        val c = MavlinkEncoder.x25Crc(it, 1, it.size - 3, crcExtra); it[it.size - 2] = c.toByte(); it[it.size - 1] = (c shr 8).toByte()
    }

    private fun v1(msgId: Int, payload: ByteArray, crcExtra: Int) =
        crc(byteArrayOf(0xFE.toByte(), payload.size.toByte(), 7, 42, 1, msgId.toByte()) + payload + byteArrayOf(0, 0), crcExtra)

    /** Frames are cut from a byte stream: v1 and v2, split across reads, signed, after garbage; payloads padded to 64. */
    @Test
    fun framesAreCutFromTheStream() {
        val seen = mutableListOf<String>()
        val parser = MavlinkFrameParser { f -> seen += "${f.msgId}/${f.systemId}/${f.componentId}/${f.payload.size}/${f.payload[0]}" }
        val v2 = MavlinkEncoder.frame(33, 104, ByteArray(28) { 9 }, 1, 1)
        parser.feed(byteArrayOf(1, 2, 3) + v2.copyOfRange(0, 7)) // garbage, then half a frame
        parser.feed(v2.copyOfRange(7, v2.size))
        val signed = crc(MavlinkEncoder.frame(30, 39, ByteArray(28) { 5 }, 2, 1).also { it[2] = 1 }, 39) + ByteArray(13) { 0xFD.toByte() }
        parser.feed(signed + v1(24, ByteArray(30) { 3 }, 24) + MavlinkEncoder.frame(147, 154, ByteArray(100) { 4 }, 1, 1))
        assertEquals(listOf("33/1/1/64/9", "30/2/1/64/5", "24/42/1/64/3", "147/1/1/100/4"), seen)
    }

    /** A stray magic byte (line noise, or a link joined mid-frame) is no frame: its checksum fails and the real frames after it come through. */
    @Test
    fun strayMagicByteIsNoFrame() {
        val seen = mutableListOf<String>()
        val parser = MavlinkFrameParser { seen += "${it.msgId}/${it.systemId}" }
        parser.feed(byteArrayOf(0xFE.toByte(), 4) + MavlinkEncoder.frame(0, 50, ByteArray(9), 1, 1) + MavlinkEncoder.frame(30, 39, ByteArray(28), 1, 1))
        assertEquals(listOf("0/1", "30/1"), seen)
    }

    /** Only the autopilot's HEARTBEAT (component 1, not a GCS) marks the FC linked. */
    @Test
    fun onlyTheAutopilotHeartbeatCounts() {
        val decoder = TelemetryDecoder()
        fun heartbeat(type: Int, comp: Int) =
            MavlinkEncoder.frame(0, 50, byteArrayOf(4, 0, 0, 0, type.toByte(), 3, 0x81.toByte(), 4, 3), 1, comp)
        AgentState.lastHeartbeatMs = 0
        decoder.feed(heartbeat(6, 1) + heartbeat(2, 190), 2 * 21)
        assertEquals(0L, AgentState.lastHeartbeatMs)
        decoder.feed(heartbeat(2, 1), 21)
        assertEquals("GUIDED true ardupilot", "${AgentState.fcFlightMode} ${AgentState.fcArmed} ${AgentState.fcFirmware}")
    }
}
