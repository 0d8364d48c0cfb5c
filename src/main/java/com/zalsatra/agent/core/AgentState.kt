/*
 * Holds process-wide agent state as one singleton of volatile fields, written by sensor,
 * flight-controller, swarm and RF components and read by others. Derived getters compute their
 * results at read time from these fields and the wall clock: phoneGpsAlive and mavlinkAlive judge
 * freshness, continuousAltMsl picks an altitude source, and isFcLinked and elrsAlive chain link
 * checks. Volatile makes each single read or write visible across threads, but no group of fields
 * is updated atomically, so a reader can combine values from different updates. localIp asks
 * ConnectivityManager for the device's IPv4 address.
 */
package com.zalsatra.agent.core

import android.content.Context
import android.net.ConnectivityManager
import com.zalsatra.agent.fc.AutoExtrinsicCalibrationEngine
import com.zalsatra.agent.rf.model.RfDefenseSnapshot
import com.zalsatra.agent.swarm.SwarmHardwareDetector
import java.net.Inet4Address

/**
 * Mutable in-process agent state shared between components.
 *
 * @property fcLinkHint Debug hint string describing why the connection status is what it is.
 * @property extrinsicCalibration Current extrinsic calibration, if any.
 */
object AgentState {
    const val AGENT_VERSION = "0.1.0"
    const val CONTROL_PORT = 8080
    const val API_VERSION = "1"

    const val MAVLINK_WS_PORT = 8765

    val CAPABILITIES = listOf(
        "status.full",
    )

    /**
     * Captured when the object is first initialized, which for a Kotlin object is its first
     * access, so uptime counts from then rather than from process start.
     */
    val startedAtMs: Long = System.currentTimeMillis()
    /**
     * Recomputed on every read; integer division truncates, so 2 999 ms since start reads as 2
     * seconds.
     */
    val uptimeSeconds: Long
        get() = (System.currentTimeMillis() - startedAtMs) / 1000

    // ─── Shared Status Flag ───────────────────────────────────
    @Volatile
    var statusDirty: Boolean = false

    // ─── Device Access ────────────────────────────────────────
    @Volatile
    var isRooted: Boolean = false

    @Volatile
    var hasDiagAccess: Boolean = false

    // ─── Local Smartphone Raw Sensors ─────────────────────────
    @Volatile
    var phoneLat: Double = 0.0
    @Volatile
    var phoneLon: Double = 0.0
    @Volatile
    var phoneGpsAccuracyM: Float = 0f
    @Volatile
    var phoneSpeedMs: Float = 0f
    // Smartphone Above-Mean-Sea-Level altitude, meters.
    @Volatile
    var phoneAltMsl: Double = 0.0
    // Smartphone barometric altitude, MSL.
    @Volatile
    var phoneBaroAltMsl: Double = 0.0
    @Volatile
    var phoneBaroAltitudeMeters: Double = 0.0
    // Learned offset added to phoneBaroAltMsl.
    @Volatile
    var baroMslBiasMeters: Double = 0.0
    /**
     * Once true, continuousAltMsl uses phoneBaroAltMsl plus baroMslBiasMeters whenever phone GPS
     * is not alive or reports an altitude of 0 or less, even if phoneBaroAltMsl is itself 0; for
     * example, 120.0 m baro plus a 3.5 m bias gives 123.5 m.
     */
    @Volatile
    var hasLearnedBaroBias: Boolean = false

    // Average carrier-to-noise density (C/N0).
    @Volatile
    var phoneAvgCn0: Float = 0f
    @Volatile
    var phoneSatellites: Int = 0
    @Volatile
    var phoneSatellitesInView: Int = 0
    @Volatile
    var phoneL5Satellites: Int = 0
    @Volatile
    var phoneHasRawGnssMeasurements: Boolean = false
    /**
     * Wall-clock milliseconds compared against System.currentTimeMillis in phoneGpsAlive; while it
     * is 0 the computed age is huge, so the 3 s freshness window fails until the first update.
     */
    @Volatile
    var phoneGpsLastUpdateMs: Long = 0L
    /**
     * A fix alone does not make phoneGpsAlive true; phoneSatellites must also be at least 4, and
     * that value also gates which branch continuousAltMsl takes.
     */
    @Volatile
    var phoneGpsHasFix: Boolean = false
    @Volatile
    var phoneGnssAgcDb: Double = 0.0
    @Volatile
    var phoneCn0Variance: Double = 0.0
    @Volatile
    var phoneRfJammingScore: Double = 0.0
    @Volatile
    var phoneRfSpoofingScore: Double = 0.0
    @Volatile
    var phoneGpsInjected: Boolean = false

    @Volatile
    var phoneImuYawDeg: Double = 0.0
    @Volatile
    var phoneImuPitchDeg: Double = 0.0
    @Volatile
    var phoneImuRollDeg: Double = 0.0

    // Phone GPS has a fix with at least 4 satellites, updated within the last 3 s.
    val phoneGpsAlive: Boolean
        get() = phoneGpsHasFix && phoneSatellites >= 4 &&
            System.currentTimeMillis() - phoneGpsLastUpdateMs < 3_000L

    // MSL altitude: phone GPS when alive, else bias-corrected phone baro,
    // else raw phone baro, else baroAltitudeMeters.
    val continuousAltMsl: Double
        get() = if (phoneGpsAlive && phoneAltMsl > 0.0) phoneAltMsl
        else if (hasLearnedBaroBias) phoneBaroAltMsl + baroMslBiasMeters
        else if (phoneBaroAltMsl > 0.0) phoneBaroAltMsl
        else baroAltitudeMeters

    // Barometric altitude used as the last fallback.
    @Volatile
    var baroAltitudeMeters: Double = 0.0

    @Volatile var imuYawDeg: Double = 0.0
    @Volatile var imuPitchDeg: Double = 0.0
    @Volatile var imuRollDeg: Double = 0.0

    // ─── Flight controller / MAVLink health ──────────────────
    @Volatile var fcConnected: Boolean = false
    @Volatile var transportOpen: Boolean = false
    @Volatile var fcPort: String = ""
    @Volatile var fcBaud: Int = 0
    @Volatile var fcSource: String = "auto"

    /**
     * 0 means no heartbeat has been seen yet; heartbeatAgeS returns null in that case and
     * mavlinkAlive returns false.
     */
    @Volatile var lastHeartbeatMs: Long = 0L

    /**
     * Age in fractional seconds from the wall clock, so a heartbeat 2 500 ms ago reads as 2.5.
     */
    val heartbeatAgeS: Double?
        get() = if (lastHeartbeatMs == 0L) null
        else (System.currentTimeMillis() - lastHeartbeatMs) / 1000.0

    /**
     * Requires a recorded heartbeat younger than 5 s: an age of 4.9 s is alive, 5.0 s is not. The
     * 999.0 fallback only covers a null age, which the first check already excludes.
     */
    val mavlinkAlive: Boolean
        get() = lastHeartbeatMs > 0 && (heartbeatAgeS ?: 999.0) < 5.0

    /**
     * Needs both the transport's fcConnected flag and a fresh heartbeat, so an open link whose
     * heartbeats stopped more than 5 s ago counts as unlinked.
     */
    val isFcLinked: Boolean
        get() = fcConnected && mavlinkAlive

    /**
     * Returns "no_heartbeat" only when the transport is open and the heartbeat is not fresh; every
     * other combination yields "none".
     */
    val fcLinkHint: String
        get() = when {
            mavlinkAlive -> "none"
            transportOpen -> "no_heartbeat"
            else -> "none"
        }
    // FC MAVLink system / component id.
    @Volatile var fcSystemId: Int = 1
    @Volatile var fcComponentId: Int = 1
    // FC telemetry.
    @Volatile var fcAvail: Boolean = false
    @Volatile var gpsDenied: Boolean = false
    @Volatile var isAprilTagDockingEnabled: Boolean = false
    @Volatile var isLandingPhase: Boolean = false
    @Volatile var fcLat: Double = 0.0
    @Volatile var fcLon: Double = 0.0
    @Volatile var fcAltRelMeters: Double = 0.0
    @Volatile var fcAltMslMeters: Double = 0.0
    @Volatile var fcImuYawDeg: Double = 0.0
    @Volatile var fcImuPitchDeg: Double = 0.0
    @Volatile var fcImuRollDeg: Double = 0.0
    @Volatile var fcHeadingDeg: Double = 0.0
    @Volatile var fcGroundSpeed: Double = 0.0
    @Volatile var fcClimbRate: Double = 0.0
    @Volatile var fcBatteryVoltage: Double = 0.0
    @Volatile var fcBatteryCurrent: Double = 0.0
    @Volatile var fcSatellites: Int = 0
    @Volatile var fcArmed: Boolean = false
    /** FC clock offset, in milliseconds. */
    @Volatile var fcTimeOffsetMs: Double = 0.0
    /** True when FC time sync is locked. */
    @Volatile var fcTimeSyncLocked: Boolean = false
    @Volatile var extrinsicCalibration: AutoExtrinsicCalibrationEngine.ExtrinsicCalibration? = null
    @Volatile var fcRttMs: Double = 0.0

    @Volatile var fcGpsFixType: Int = 0

    @Volatile var hardwareProfile: SwarmHardwareDetector.HardwareProfile? = null

    // Swarm time sync metrics
    @Volatile var swarmTimeSyncOffsetMs: Double = 0.0
    @Volatile var swarmTimeSyncRttMs: Double = 0.0
    /**
     * Starts at stratum 255, matching the default source text that reports the swarm clock as
     * unsynchronized.
     */
    @Volatile var swarmTimeSyncStratum: Int = 255
    @Volatile var swarmTimeSyncSource: String = "⚠️ Stratum 255 — UNSYNCHRONIZED"

    // Optical target detection
    @Volatile var lastDetectedTargetSummary: String = "No optical targets in view"

    @Volatile var fcFirmware: String = "unknown"
    @Volatile var fcVariant: String = "unknown"
    // Active transport name
    @Volatile var activeTransportName: String = "Wi-Fi Aware NAN"

    @Volatile var fcFlightMode: String = "UNKNOWN"
    /**
     * Starts at -1.0 rather than 0 until telemetry sets it.
     */
    @Volatile var fcBatteryRemaining: Double = -1.0

    @Volatile var activeAttitudePitchDeg: Double = 0.0
    @Volatile var activeAttitudeRollDeg: Double = 0.0
    @Volatile var activeAttitudeYawDeg: Double = 0.0

    // GNSS integrity flags
    @Volatile var gpsSpoofDetected: Boolean = false
    @Volatile var gnssAgcLevel: Double = 0.0
    @Volatile var gnssL5SatCount: Int = 0
    @Volatile var gnssPseudorangeResidualMax: Double = 0.0
    @Volatile var gnssAgcAnomalyDetected: Boolean = false
    @Volatile var cellJammingDetected: Boolean = false
    @Volatile var cellRogueBtsDetected: Boolean = false
    @Volatile var cellRsrp: Int = 0
    @Volatile var cellSinr: Double = 0.0

    // IMU health
    @Volatile var primaryImuHealthy: Boolean = true
    @Volatile var secondaryImuHealthy: Boolean = true
    @Volatile var imuFaultDiagnostic: String = "All IMUs Nominal"

    @Volatile var gpsDefenseSummary: String = "🛡️ ZERO-TRUST VERIFIED (Nominal)"

    // ═══════════════════════════════════════════════════════════
    // GNSS Integrity Fields
    // ═══════════════════════════════════════════════════════════

    // GNSS raw measurement cross-checks
    @Volatile var gnssCarrierPhaseOk: Boolean = true
    @Volatile var gnssCrossFreqOk: Boolean = true
    @Volatile var gnssDopplerOk: Boolean = true
    /**
     * Starts at 100 with all three cross-check flags true; nothing in this object derives the
     * score from those flags.
     */
    @Volatile var gnssIntegrityScore: Int = 100

    // Navigation tier and IMU source
    @Volatile var activeNavTier: String = "TIER 1A: FC Dual-Band GNSS"
    /**
     * Starts on the flight controller's IMU; the enum's other two values name the phone IMU and a
     * degraded emergency mode.
     */
    @Volatile var activeImuSource: ActiveImuSource = ActiveImuSource.PRIMARY_FC

    enum class ActiveImuSource { PRIMARY_FC, SECONDARY_PHONE, EMERGENCY_DEGRADED }

    // Inertial dead-reckoning drift envelope
    @Volatile var dualInsDriftRadiusM: Double = 0.0
    @Volatile var dualInsLat: Double = 0.0
    @Volatile var dualInsLon: Double = 0.0

    // ─── ELRS Link Metrics ───────────────────────────────────────
    @Volatile var elrsConnected: Boolean = false
    @Volatile var elrsRssiDb: Int = 0
    @Volatile var elrsLinkQuality: Int = 0
    @Volatile var elrsRemRssiDb: Int = 0
    @Volatile var elrsNoiseFloor: Int = 0
    @Volatile var elrsLastUpdateMs: Long = 0L

    /**
     * Chains the flight-controller checks with the ELRS flag and a 4 s freshness window, so fresh
     * ELRS metrics still read as not alive when the MAVLink heartbeat is stale or fcConnected is
     * false.
     */
    val elrsAlive: Boolean
        get() = fcConnected && mavlinkAlive && elrsConnected && (System.currentTimeMillis() - elrsLastUpdateMs < 4000L)

    // ═══════════════════════════════════════════════════════════
    // Swarm Fields
    // ═══════════════════════════════════════════════════════════
    @Volatile var droneLat: Double = 0.0
    @Volatile var droneLon: Double = 0.0

    // RF defense snapshot
    @Volatile var rfDefenseSnapshot: RfDefenseSnapshot = RfDefenseSnapshot()

    /**
     * Returns the same fixed string on every call, without consulting hardwareProfile.
     */
    fun boardName(): String = "Acme Flight Board"

    @Volatile var swarmPeersCount: Int = 0
    @Volatile var swarmPeersSummary: String = "Scanning for peer drones..."
    @Volatile var swarmLteActive: Boolean = false

    /**
     * -1 before any latency has been measured.
     */
    @Volatile var cloudLatencyMs: Int = -1

    // Claim URL
    @Volatile var claimUrl: String = ""

    // RF Spectrum & Defense Metadata
    @Volatile var rfDetectedDroneCount: Int = 0
    @Volatile var rfRemoteIdCount: Int = 0
    @Volatile var rfThreatLevel: String = "CLEAR"
    @Volatile var rfNearestDroneSummary: String = "No hostile RF signatures"
    @Volatile var cellServingInfo: String = "Scanning..."
    @Volatile var cellBand: String = ""

    // System Resource Metrics
    @Volatile var stats: SystemStats.Snapshot? = null

    /**
     * First non-loopback IPv4 address of the active network, or null when
     * there is no active network or no such address.
     */
    fun localIp(context: Context): String? {
        // The safe cast returns null instead of throwing when the service is missing or of another
        // type, and the function then returns null.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        // Null when the device has no default active network.
        val network = cm.activeNetwork ?: return null
        val props = cm.getLinkProperties(network) ?: return null
        return props.linkAddresses
            .map { it.address }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress }
            ?.hostAddress
    }
}
