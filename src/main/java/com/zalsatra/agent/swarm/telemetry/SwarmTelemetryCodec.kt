package com.zalsatra.agent.swarm.telemetry

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Binary Telemetry Codec
 * ══════════════════════
 *
 * Encodes and decodes the packed little-endian swarm telemetry transport format.
 *
 * ── Wire Format ───────────────────────────────────────────────────────────────
 *
 * Single-node record (24 bytes, packed): see [SwarmTelemetryRecord].
 *
 * Batch packet:
 * ┌──────────┬──────────┬──────────────┬───────────┬──────────────────────────────────────────────────┐
 * │ org_hash │ batch_seq│ timestamp_ms │ node_count│ records[]  (N × 24 bytes)                       │
 * │ uint32   │ uint32   │ int64        │ uint16    │ ...                                              │
 * └──────────┴──────────┴──────────────┴───────────┴──────────────────────────────────────────────────┘
 *
 * Total batch overhead: 18 bytes; 24 bytes per node record.
 */
object SwarmTelemetryCodec {

    /** Protocol magic: "SWRM" in ASCII = 0x5357524D. */
    const val PROTOCOL_MAGIC: Int = 0x5357524D

    /** Header size in bytes (org_hash + batch_seq + timestamp_ms + node_count). */
    const val HEADER_SIZE_BYTES: Int = 18

    // ── Encode ────────────────────────────────────────────────────────────────

    /**
     * Encode a [TelemetryBatch] into a binary batch packet.
     *
     * @param batch Batch whose header fields and records are encoded.
     * @return Encoded byte array.
     */
    fun encodeBatch(batch: TelemetryBatch): ByteArray {
        // Size is fixed up front as an 18-byte header plus 24 bytes per record. For example, 3
        // records give 18 + 72 = 90 bytes.
        val totalSize = HEADER_SIZE_BYTES + batch.records.size * SwarmTelemetryRecord.RECORD_SIZE_BYTES
        // ByteBuffer defaults to big-endian, so little-endian order is set here to match
        // decodeBatch and decodeRecord.
        val buffer = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN)

        // Header
        buffer.putInt(batch.orgHashInt)
        buffer.putInt(batch.batchSeq)
        buffer.putLong(batch.timestampMs)
        // node_count is a uint16 on the wire. decodeBatch reads it back unsigned, so counts up to
        // 65535 come back unchanged.
        buffer.putShort(batch.records.size.toShort())

        // Records
        batch.records.forEach { writeRecordToBuffer(buffer, it) }

        // The header and records fill the buffer exactly, so the backing array is the whole packet
        // with no trailing bytes.
        return buffer.array()
    }

    /**
     * Decode a binary batch packet into a [TelemetryBatch].
     *
     * @param bytes Raw packet bytes.
     * @return Decoded batch, or null if bytes are too short.
     */
    fun decodeBatch(bytes: ByteArray): TelemetryBatch? {
        // The header length is checked first so the four header reads below never run past the
        // end.
        if (bytes.size < HEADER_SIZE_BYTES) return null

        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val orgHashInt = buffer.int
        val batchSeq = buffer.int
        val timestampMs = buffer.long
        // Masking with 0xFFFF reads the count as unsigned, so 0x8000 gives 32768 rather than a
        // negative count.
        val nodeCount = buffer.short.toInt() and 0xFFFF

        val expectedSize = HEADER_SIZE_BYTES + nodeCount * SwarmTelemetryRecord.RECORD_SIZE_BYTES
        // Only a short packet is rejected; bytes after the declared records are ignored. For
        // example, nodeCount 2 needs at least 18 + 48 = 66 bytes.
        if (bytes.size < expectedSize) return null

        // Records are read in order from byte 18, and each read advances the position by 24.
        val records = (0 until nodeCount).map { readRecordFromBuffer(buffer) }

        return TelemetryBatch(
            orgHashInt = orgHashInt,
            batchSeq = batchSeq,
            timestampMs = timestampMs,
            records = records
        )
    }

    /**
     * Encode a single [SwarmTelemetryRecord] to a 24-byte array.
     */
    fun encodeRecord(record: SwarmTelemetryRecord): ByteArray {
        val buffer = ByteBuffer.allocate(SwarmTelemetryRecord.RECORD_SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
        writeRecordToBuffer(buffer, record)
        return buffer.array()
    }

    /**
     * Decode a single 24-byte record from [bytes] at [offset].
     * Returns null if fewer than 24 bytes remain from [offset].
     */
    fun decodeRecord(bytes: ByteArray, offset: Int = 0): SwarmTelemetryRecord? {
        if (bytes.size - offset < SwarmTelemetryRecord.RECORD_SIZE_BYTES) return null
        // wrap starts the position at offset with the limit at offset + 24, so the record is read
        // from offset onward.
        val buffer = ByteBuffer.wrap(bytes, offset, SwarmTelemetryRecord.RECORD_SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
        return readRecordFromBuffer(buffer)
    }

    // ── Internal I/O ─────────────────────────────────────────────────────────

    fun writeRecordToBuffer(buffer: ByteBuffer, r: SwarmTelemetryRecord) {
        buffer.putInt(r.deviceIdShortHash)
        buffer.putInt(r.latE7)
        buffer.putInt(r.lonE7)
        buffer.putShort(r.altRelDm)
        buffer.putShort(r.headingCdeg.toShort())
        buffer.putShort(r.groundspeedCms.toShort())
        buffer.putShort(r.batteryCv.toShort())
        buffer.put(r.batteryPct.toByte())
        // Flight mode is masked to 7 bits so that a mode above 127 cannot set the armed bit.
        buffer.put(((if (r.isArmed) 0x80 else 0x00) or (r.flightMode.toInt() and 0x7F)).toByte())
        // Stratum and link quality each keep only their low 4 bits. For example, stratum 3 and
        // link quality 10 pack to 0x3A.
        buffer.put(((r.stratum.toInt() and 0x0F) shl 4 or (r.linkQuality.toInt() and 0x0F)).toByte())
        buffer.put(
            (
                (if (r.hasGpsFix) SwarmTelemetryRecord.FLAG_GPS_FIX.toInt() else 0) or
                (if (r.isThreatActive) SwarmTelemetryRecord.FLAG_THREAT.toInt() else 0) or
                (if (r.isTargetSeen) SwarmTelemetryRecord.FLAG_TARGET_SEEN.toInt() else 0) or
                (if (r.isGateway) SwarmTelemetryRecord.FLAG_GATEWAY.toInt() else 0)
            ).toByte()
        )
    }

    /**
     * Field order and widths must mirror writeRecordToBuffer exactly. Each call consumes 24 bytes.
     */
    private fun readRecordFromBuffer(buffer: ByteBuffer): SwarmTelemetryRecord {
        val deviceIdHash    = buffer.int
        val latE7           = buffer.int
        val lonE7           = buffer.int
        val altRelDm        = buffer.short
        // The raw 16 bits are reinterpreted as unsigned, so 0xFFFF reads as 65535.
        val headingCdeg     = buffer.short.toUShort()
        val groundspeedCms  = buffer.short.toUShort()
        val batteryCv       = buffer.short.toUShort()
        val batteryPct      = buffer.get().toUByte()
        // Masking with 0xFF stops sign extension, so bit 7 is tested as the armed flag rather than
        // the sign.
        val flagsByte       = buffer.get().toInt() and 0xFF
        val isArmed         = (flagsByte and 0x80) != 0
        val flightMode      = (flagsByte and 0x7F).toUByte()
        val stratumLqByte   = buffer.get().toInt() and 0xFF
        val stratum         = ((stratumLqByte shr 4) and 0x0F).toUByte()
        val linkQuality     = (stratumLqByte and 0x0F).toUByte()
        val flags           = buffer.get().toInt() and 0xFF

        return SwarmTelemetryRecord(
            deviceIdShortHash = deviceIdHash,
            latE7             = latE7,
            lonE7             = lonE7,
            altRelDm          = altRelDm,
            headingCdeg       = headingCdeg,
            groundspeedCms    = groundspeedCms,
            batteryCv         = batteryCv,
            batteryPct        = batteryPct,
            flightMode        = flightMode,
            isArmed           = isArmed,
            stratum           = stratum,
            linkQuality       = linkQuality,
            hasGpsFix         = (flags and SwarmTelemetryRecord.FLAG_GPS_FIX.toInt()) != 0,
            isThreatActive    = (flags and SwarmTelemetryRecord.FLAG_THREAT.toInt()) != 0,
            isTargetSeen      = (flags and SwarmTelemetryRecord.FLAG_TARGET_SEEN.toInt()) != 0,
            isGateway         = (flags and SwarmTelemetryRecord.FLAG_GATEWAY.toInt()) != 0
        )
    }

    // ── Data Types ────────────────────────────────────────────────────────────

    /** Decoded telemetry batch. */
    data class TelemetryBatch(
        val orgHashInt: Int,
        val batchSeq: Int,
        val timestampMs: Long,
        val records: List<SwarmTelemetryRecord>
    ) {
        /**
         * Both values are derived from records, so they always agree with what encodeBatch writes.
         */
        val nodeCount: Int get() = records.size
        val totalSizeBytes: Int get() =
            HEADER_SIZE_BYTES + nodeCount * SwarmTelemetryRecord.RECORD_SIZE_BYTES
    }
}
