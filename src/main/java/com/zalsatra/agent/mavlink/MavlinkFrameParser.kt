package com.zalsatra.agent.mavlink

/**
 * Streaming MAVLink v1 (0xFE) / v2 (0xFD) frame parser. Feed raw bytes as they
 * arrive from the link; complete frames are delivered to [onFrame]. Handles
 * frames split across reads and resynchronization on the magic byte.
 */
class MavlinkFrameParser(private val onFrame: (Frame) -> Unit) {

    data class Frame(val msgId: Int, val systemId: Int, val componentId: Int, val payload: ByteArray)

    companion object {
        const val MAGIC_V1: Byte = 0xFE.toByte()
        const val MAGIC_V2: Byte = 0xFD.toByte()

        /**
         * CRC_EXTRA of each message the agent, its FCs and its clients exchange. A frame of another
         * id cannot be checked, so it is skipped like a frame with a bad checksum.
         */
        private val CRC_EXTRA = mapOf(
            0 to 50, 1 to 124, 11 to 89, 21 to 159, 22 to 220, 23 to 168, 24 to 24, 30 to 39, 33 to 104,
            65 to 118, 66 to 148, 74 to 20, 76 to 152, 77 to 143, 109 to 185, 111 to 34, 147 to 154,
            232 to 151, 253 to 83, 385 to 147,
        )
    }

    /**
     * The largest v2 frame is 10 header + 255 payload + 2 CRC + 13 signature = 280 bytes, so one
     * always fits.
     */
    private val buf = ByteArray(512)
    private var have = 0

    fun feed(data: ByteArray, length: Int = data.size) {
        var offset = 0
        while (offset < length) {
            // Copies only what fits; drain frees space before the next chunk is copied.
            val n = minOf(length - offset, buf.size - have)
            System.arraycopy(data, offset, buf, have, n)
            have += n
            offset += n
            drain()
        }
    }

    private fun drain() {
        var i = 0
        while (true) {
            // Seek next magic
            while (i < have && buf[i] != MAGIC_V2 && buf[i] != MAGIC_V1) i++
            if (i >= have) {
                // No magic byte anywhere, so the whole buffer is discarded.
                have = 0
                return
            }
            // Each break keeps the partial frame starting at i for the next feed.
            if (have - i < 2) break           // need at least magic + len
            val plen = buf[i + 1].toInt() and 0xFF
            val isV2 = buf[i] == MAGIC_V2
            val totalLen = if (isV2) {
                if (have - i < 3) break
                val incompat = buf[i + 2].toInt() and 0xFF
                // Incompat bit 0x01 marks a signed frame, which carries a 13-byte signature after
                // the CRC.
                val sig = if (incompat and 0x01 != 0) 13 else 0
                // For example, an unsigned v2 frame with plen 9 is 21 bytes, and a v1 frame with
                // plen 9 is 17.
                1 + 1 + 1 + 1 + 1 + 3 + 2 + plen + 2 + sig // magic..payload + crc(+sig)
            } else {
                1 + 1 + 1 + 1 + 1 + 1 + plen + 2
            }
            if (have - i < totalLen) break

            val sys: Int; val comp: Int; val msgId: Int; val pStart: Int
            if (isV2) {
                sys = buf[i + 5].toInt() and 0xFF
                comp = buf[i + 6].toInt() and 0xFF
                msgId = (buf[i + 7].toInt() and 0xFF) or
                        ((buf[i + 8].toInt() and 0xFF) shl 8) or
                        ((buf[i + 9].toInt() and 0xFF) shl 16)
                pStart = i + 10
            } else {
                sys = buf[i + 3].toInt() and 0xFF
                comp = buf[i + 4].toInt() and 0xFF
                msgId = buf[i + 5].toInt() and 0xFF
                pStart = i + 6
            }
            // The CRC covers everything after the magic byte up to the end of the payload. On a
            // mismatch the magic byte was noise or a frame's inner byte, so the search resumes just
            // after it and the real frames it overlapped are still found.
            val extra = CRC_EXTRA[msgId]
            val crc = (buf[pStart + plen].toInt() and 0xFF) or ((buf[pStart + plen + 1].toInt() and 0xFF) shl 8)
            if (extra == null || MavlinkEncoder.x25Crc(buf, i + 1, pStart + plen - i - 1, extra) != crc) { i++; continue }
            // Copy payload so consumers can keep it after we compact the buffer.
            val payload = ByteArray(maxOf(plen, 64))
            // The destination is at least 64 bytes and the rest stays zero, so fields beyond a
            // trimmed v2 payload read as zero.
            System.arraycopy(buf, pStart, payload, 0, plen)
            onFrame(Frame(msgId, sys, comp, payload))
            i += totalLen
        }
        // Compact remaining bytes to the front.
        if (i > 0) {
            System.arraycopy(buf, i, buf, 0, have - i)
            have -= i
        }
        // Without this, a full buffer would make feed copy zero bytes and loop forever.
        if (have == buf.size) have = 0 // safety: drop garbage if buffer filled
    }
}
