package com.zalsatra.agent.swarm.telemetry

/**
 * Single drone telemetry record as packed in the binary transport format.
 *
 * Wire format (24 bytes total, little-endian):
 *   uint32  device_id_short_hash
 *   int32   lat_e7
 *   int32   lon_e7
 *   int16   alt_rel_dm
 *   uint16  heading_cdeg
 *   uint16  groundspeed_cms
 *   uint16  battery_cv
 *   uint8   battery_pct
 *   uint8   flags           (armed=bit7; flight_mode=bits0–6)
 *   uint8   fleet_stratum   (bits7–4); link_quality 0–15 (bits3–0)
 *   uint8   custom_flags    (gps_fix=bit0; threat=bit1; target_seen=bit2; is_gateway=bit3)
 */
data class SwarmTelemetryRecord(

    // ── Identity ──────────────────────────────────────────────────────────────
    val deviceIdShortHash: Int,     // uint32 on the wire: packet source identity

    // ── Core kinematic state ──────────────────────────────────────────────────
    val latE7: Int,                 // int32: latitude × 1e7
    val lonE7: Int,                 // int32: longitude × 1e7
    val altRelDm: Short,            // int16: relative altitude (decimetres → metres ÷ 10)
    val headingCdeg: UShort,        // uint16: heading (centidegrees)
    val groundspeedCms: UShort,     // uint16: groundspeed (cm/s)

    // ── Payload state ─────────────────────────────────────────────────────────
    val batteryCv: UShort,          // uint16: battery voltage (cV = V × 100)
    val batteryPct: UByte,          // uint8: battery remaining %

    // ── Status and resilience ─────────────────────────────────────────────────
    val flightMode: UByte,          // uint8: flight mode code (bits 0–6 of flags byte)
    val isArmed: Boolean,           // bit 7 of flags byte
    val stratum: UByte,             // bits 7–4: stratum
    val linkQuality: UByte,         // bits 3–0: link quality (0–15)

    // ── Custom flags (application-defined) ───────────────────────────────────
    val hasGpsFix: Boolean,         // bit 0: GPS fix
    val isThreatActive: Boolean,    // bit 1: threat state flag
    val isTargetSeen: Boolean,      // bit 2: target seen
    val isGateway: Boolean          // bit 3: node is acting as gateway node
) {
    // ── Convenience accessors ─────────────────────────────────────────────────

    /** Latitude in decimal degrees (double precision for display). */
    val lat: Double get() = latE7 / 1e7

    /** Longitude in decimal degrees. */
    val lon: Double get() = lonE7 / 1e7

    /** Relative altitude in metres (fractional from decimetre resolution). */
    val altRelMeters: Double get() = altRelDm / 10.0

    /** Heading in degrees. */
    val headingDeg: Double get() = headingCdeg.toInt() / 100.0

    /** Groundspeed in m/s. */
    val groundspeedMs: Double get() = groundspeedCms.toInt() / 100.0

    /** Battery voltage in volts. */
    val batteryVolts: Double get() = batteryCv.toInt() / 100.0

    // ── Encoded struct size ───────────────────────────────────────────────────
    companion object {
        /** Total packed byte size of one telemetry record. */
        const val RECORD_SIZE_BYTES: Int = 24

        // Custom flags bit masks
        const val FLAG_GPS_FIX: Byte       = 0b00000001
        /**
         * Each custom_flags mask selects one bit, so all four flags can be set together within the
         * low nibble. Encoding leaves bits 4–7 zero, and decoding ignores them.
         */
        const val FLAG_THREAT: Byte        = 0b00000010
        /**
         * The threat flag is bit 1. It must stay distinct from the other masks or two flags would
         * decode from the same bit.
         */
        const val FLAG_TARGET_SEEN: Byte   = 0b00000100
        /**
         * The gateway flag is bit 3, the highest bit in use. A new flag can only take bits 4–7,
         * and both writeRecordToBuffer and readRecordFromBuffer must handle it.
         */
        const val FLAG_GATEWAY: Byte       = 0b00001000
    }
}
