/*
 * Builds outbound MAVLink v2 frames. commandLong packs a 33-byte payload and hands it to frame,
 * which adds the 10-byte header, a shared sequence number and a checksum seeded with the message's
 * CRC_EXTRA. frame is synchronized because it updates seq. The parser in this package reuses
 * x25Crc to check incoming frames.
 */
package com.zalsatra.agent.mavlink

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Builds outbound MAVLink v2 frames (COMMAND_LONG). */
object MavlinkEncoder {
    private const val COMMAND_LONG_ID = 76
    private const val COMMAND_LONG_CRC_EXTRA = 152

    private var seq = 0

    @Synchronized
    fun frame(msgId: Int, crcExtra: Int, payload: ByteArray, sourceSystem: Int = 1, sourceComponent: Int = 1): ByteArray {
        // The 12 extra bytes are the 10-byte v2 header plus the 2-byte checksum.
        val buf = ByteBuffer.allocate(payload.size + 12).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(MavlinkFrameParser.MAGIC_V2)
        buf.put(payload.size.toByte())
        buf.put(0); buf.put(0)                      // incompat / compat flags
        // The counter keeps growing, but only its low byte goes on the wire, so the sequence wraps
        // from 255 to 0.
        buf.put((seq++ and 0xFF).toByte())
        buf.put(sourceSystem.toByte()); buf.put(sourceComponent.toByte())
        buf.put((msgId and 0xFF).toByte())
        buf.put(((msgId shr 8) and 0xFF).toByte())
        buf.put(((msgId shr 16) and 0xFF).toByte())
        buf.put(payload)
        val out = buf.array()
        // The checksum skips the magic byte and covers the 9 remaining header bytes plus the
        // payload. `out` is the buffer's backing array, so it already holds every byte written so
        // far.
        val crc = x25Crc(out, 1, payload.size + 9, crcExtra)
        buf.put((crc and 0xFF).toByte()); buf.put(((crc shr 8) and 0xFF).toByte())
        return buf.array()
    }

    fun commandLong(
        targetSystem: Int,
        targetComponent: Int,
        command: Int,
        p1: Float = 0f, p2: Float = 0f, p3: Float = 0f, p4: Float = 0f,
        p5: Float = 0f, p6: Float = 0f, p7: Float = 0f,
        sourceSystem: Int = 250,
        sourceComponent: Int = 190, // MAV_COMP_ID_MISSIONPLANNER
    ): ByteArray {
        // The 33 bytes are seven 4-byte floats, then the 2-byte command, then three single bytes.
        // That field order is what the receiver expects for this message.
        val payload = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN)
        payload.putFloat(p1).putFloat(p2).putFloat(p3).putFloat(p4)
            .putFloat(p5).putFloat(p6).putFloat(p7)
        payload.putShort(command.toShort())
        payload.put(targetSystem.toByte()); payload.put(targetComponent.toByte())
        payload.put(0)                              // confirmation
        return frame(COMMAND_LONG_ID, COMMAND_LONG_CRC_EXTRA, payload.array(), sourceSystem, sourceComponent)
    }

    internal fun x25Crc(data: ByteArray, offset: Int, length: Int, crcExtra: Int): Int {
        var crc = 0xFFFF
        fun acc(d: Int) {
            var tmp = (d xor (crc and 0xFF)) and 0xFF
            tmp = (tmp xor (tmp shl 4)) and 0xFF
            // Each byte folds into the 16-bit running value, which starts at 0xFFFF.
            crc = (((crc shr 8) and 0xFF) xor (tmp shl 8) xor (tmp shl 3) xor (tmp shr 4)) and 0xFFFF
        }
        for (i in offset until offset + length) acc(data[i].toInt() and 0xFF)
        // CRC_EXTRA is folded in last, as if it were one more byte after the checksummed data.
        acc(crcExtra)
        return crc
    }

    // Convenience: common commands
    const val MAV_CMD_PREFLIGHT_REBOOT_SHUTDOWN = 246
    const val MAV_CMD_COMPONENT_ARM_DISARM = 400
}
