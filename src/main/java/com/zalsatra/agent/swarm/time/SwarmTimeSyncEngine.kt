package com.zalsatra.agent.swarm.time

import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.swarm.SwarmMeshRouter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.math.absoluteValue

/**
 * SwarmTimeSyncEngine — Unified Swarm Time Distribution Engine.
 *
 * Maintains a shared clock across the swarm using the available links
 * (mesh PTP packets, BLE epoch beacons, LoRa/ELRS epochs).
 *
 * ## Algorithm — Stratum-based PTP
 *
 * 1. **GNSS Master (Stratum 1):** A node with a GPS fix on at least 6
 *    satellites becomes the master clock and broadcasts its time.
 *
 * 2. **PTP exchange:** Nodes, unsynced ones too, ping their peers; a peer at least as
 *    senior answers with a pong (t1 → t2 → t3 → t4), from which the round-trip
 *    delay (RTT) and the clock offset are derived.
 *
 * 3. **Slew:** The measured offset is applied gradually (at most 50µs per 100ms tick)
 *    instead of stepping the clock.
 *
 * 4. **BLE/ELRS Epoch Injection (Stratum 3-4 fallback):** A 16-bit epoch in 100ms
 *    units (BLE) or a full epoch (ELRS) is used when full PTP is not available.
 *
 * @param scope Main CoroutineScope from the hosting service
 * @param meshRouter SwarmMeshRouter used for PTP packets
 */
class SwarmTimeSyncEngine(
    private val scope: CoroutineScope,
    private val meshRouter: SwarmMeshRouter
) {

    // ─── Stratum Table ───────────────────────────────────────────────────────
    companion object {
        const val STRATUM_UNSYNC    = 255   // No common clock
        const val STRATUM_GNSS      = 1     // Master — time from satellites
        const val STRATUM_WIFI_PTP  = 2     // Wi-Fi shared network — TCP PTP
        const val STRATUM_BLE_BEACON= 3     // Bluetooth beacon epoch
        const val STRATUM_LORA_ELRS = 4     // LoRa/ELRS epoch injection

        private const val SYNC_INTERVAL_MS      = 1000L         // Time-sync packet rate
        private const val BLE_EPOCH_DIVISOR     = 100L          // u16 epoch → 100ms granularity
        private const val GNSS_HOLDOVER_STEP_MS = 30_000L       // Holdover step after GNSS loss
        private const val MAX_SLEW_NS_PER_TICK  = 50_000L       // 50µs per 100ms tick = 0.5ms max correction/s
        private const val MIN_SAMPLES_FOR_SYNC  = 3            // PTP samples needed before an offset is accepted
        private const val MAX_RTT_MS            = 500L          // Reject PTP samples with RTT > 500ms
    }

    // ─── State ───────────────────────────────────────────────────────────────
    @Volatile var localStratum: Int     = STRATUM_UNSYNC; private set
    @Volatile var syncSourcePeer: String = "";            private set  // Who gave us our time
    @Volatile var isRunning: Boolean    = false;          private set

    // Offset still to be slewed into the clock (nanoseconds)
    @Volatile private var pendingOffsetNs = 0L
    // How much we've already applied (cumulative)
    @Volatile private var slewOffsetNs = 0L
    // EMA of PTP measured RTT (milliseconds)
    @Volatile private var emaRttMs = 0.0
    // Sample counter for warmup gate
    @Volatile private var sampleCount = 0
    // GNSS loss timestamp for holdover degradation
    @Volatile private var gnssLostAtMs = 0L
    // GNSS lock state to detect loss
    @Volatile private var wasGnssLocked = false

    private var syncJob: Job? = null
    private var slewJob: Job? = null
    // Wall-clock epoch of the nanoTime origin, so every device's PTP timestamps share one time base
    private val epochOriginNs = System.currentTimeMillis() * 1_000_000L - System.nanoTime()

    // ─── PTP Packet Schema ───────────────────────────────────────────────────
    @Serializable
    data class TimeSyncPing(
        val src: String,
        val stratum: Int,
        val t1Ns: Long          // Originator timestamp (T1) in its synced epoch nanos
    )

    @Serializable
    data class TimeSyncPong(
        val src: String,
        val stratum: Int,
        val t1Ns: Long,         // Echoed T1  (Originator)
        val t2Ns: Long,         // Responder arrival time (responder synced epoch nanos)
        val t3Ns: Long          // Responder departure time (responder synced epoch nanos)
    )

    @Serializable
    data class TimeSyncSolicit(
        val src: String         // Broadcast by unsynced nodes to request time
    )

    private val json = Json { ignoreUnknownKeys = true }

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    fun start() {
        if (isRunning) return
        isRunning = true

        // 1Hz authority evaluation + PTP seek
        syncJob = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                evaluateGnssStratum()
                if (localStratum == STRATUM_UNSYNC) {
                    broadcastSolicit()
                    pingBestPeer()
                } else if (localStratum == STRATUM_GNSS) {
                    broadcastGnssMasterBeacon()
                } else {
                    pingBestPeer()
                }
                publishState()
                delay(SYNC_INTERVAL_MS)
            }
        }

        // 10Hz slew scheduler
        slewJob = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                applySlew()
                delay(100L)
            }
        }

        LogStore.info("swarm-timesync", "SwarmTimeSyncEngine started (Stratum $localStratum)")
    }

    fun stop() {
        isRunning = false
        syncJob?.cancel()
        slewJob?.cancel()
        LogStore.info("swarm-timesync", "SwarmTimeSyncEngine stopped")
    }

    // ─── Public API ──────────────────────────────────────────────────────────

    /**
     * Returns the current synchronized time in nanoseconds since the epoch
     * (`System.nanoTime()` on the wall-clock origin, plus the applied slew offset).
     */
    fun syncedEpochNanos(): Long = System.nanoTime() + epochOriginNs + slewOffsetNs

    /**
     * Returns the synchronized epoch timestamp in milliseconds.
     */
    fun syncedEpochMs(): Long = System.currentTimeMillis() + (slewOffsetNs / 1_000_000L)

    /**
     * Returns the current epoch in 100ms units, truncated to 16 bits,
     * for narrow-bandwidth radio frames (BLE or ELRS heartbeat).
     */
    fun getMasterEpochShort(): Short {
        return ((System.currentTimeMillis() / BLE_EPOCH_DIVISOR) and 0xFFFFL).toInt().toShort()
    }

    // ─── PTP 4-Way Handshake ─────────────────────────────────────────────────

    /** Called when we receive a TIME_SYNC_PING; answered with a pong unless we are less senior than the sender. */
    fun onPingReceived(fromPeer: String, payload: String) {
        val ping = runCatching { json.decodeFromString<TimeSyncPing>(payload) }.getOrNull() ?: return
        if (fromPeer == AgentIdentity.deviceId) return  // Our own broadcast ping, looped back by the mesh
        if (localStratum > ping.stratum && localStratum != STRATUM_UNSYNC) return  // We're less senior, ignore

        val t2 = syncedEpochNanos()
        val t3 = syncedEpochNanos()

        val pong = TimeSyncPong(
            src     = AgentIdentity.deviceId,
            stratum = localStratum,
            t1Ns    = ping.t1Ns,
            t2Ns    = t2,
            t3Ns    = t3
        )
        meshRouter.send("time_sync_pong", json.encodeToString(pong), fromPeer)
    }

    /** Called when we receive a TIME_SYNC_PONG — second half of the 4-way handshake. */
    @Synchronized
    fun onPongReceived(fromPeer: String, payload: String) {
        val pong = runCatching { json.decodeFromString<TimeSyncPong>(payload) }.getOrNull() ?: return
        if (pong.stratum >= localStratum && localStratum != STRATUM_UNSYNC) return

        val t1 = pong.t1Ns
        val t2 = pong.t2Ns
        val t3 = pong.t3Ns
        val t4 = syncedEpochNanos()

        // IEEE 1588 PTP formula:
        // delay = (T4 - T1) - (T3 - T2)
        // offset = ((T2 - T1) + (T3 - T4)) / 2
        val delayNs  = (t4 - t1) - (t3 - t2)
        val offsetNs = ((t2 - t1) + (t3 - t4)) / 2L
        val rttMs    = delayNs / 1_000_000.0

        // Sanity gate: reject suspicious samples
        if (rttMs < 0 || rttMs > MAX_RTT_MS) {
            LogStore.warn("swarm-timesync", "[$fromPeer] Rejected PTP — RTT=${rttMs.toInt()}ms out of bounds")
            return
        }

        // EMA for RTT smoothing
        emaRttMs = if (emaRttMs == 0.0) rttMs else (0.8 * emaRttMs + 0.2 * rttMs)
        sampleCount++

        if (sampleCount < MIN_SAMPLES_FOR_SYNC) return  // Warmup gate

        // Accept the master's stratum
        pendingOffsetNs = offsetNs
        val newStratum = (pong.stratum + 1).coerceIn(STRATUM_WIFI_PTP, 5)
        if (newStratum < localStratum || localStratum == STRATUM_UNSYNC) {
            localStratum   = newStratum
            syncSourcePeer = fromPeer
            LogStore.info("swarm-timesync", "[$fromPeer] Synced → Stratum ${localStratum}, offset=${offsetNs/1_000}µs, RTT=${emaRttMs.toInt()}ms")
        }
    }

    /** Called when a new peer enters the swarm and requests time sync alignment. */
    fun onSolicitReceived(fromPeer: String) {
        // Any synced node answers with a ping
        if (localStratum == STRATUM_UNSYNC) return  // We have no time either
        val ping = TimeSyncPing(
            src     = AgentIdentity.deviceId,
            stratum = localStratum,
            t1Ns    = syncedEpochNanos()
        )
        meshRouter.send("time_sync_ping", json.encodeToString(ping), fromPeer)
    }

    /** Called when a BLE frame carries a u16 epoch_short. Stratum 3. */
    @Synchronized
    fun onBleEpochReceived(fromPeer: String, epochShort: Short) {
        // BLE stratum = 3. Only accept if we're worse or unsynced.
        if (localStratum <= STRATUM_BLE_BEACON) return

        val incomingEpochMs = (epochShort.toLong() and 0xFFFFL) * BLE_EPOCH_DIVISOR
        // Taken against the synced clock with the correction still pending, so none is counted twice
        val nowMs           = syncedEpochMs() + pendingOffsetNs / 1_000_000L
        // The u16 wraps every 6553.6s — find the nearest epoch
        val baseMs    = (nowMs / (BLE_EPOCH_DIVISOR * 65536L)) * (BLE_EPOCH_DIVISOR * 65536L)
        var candidate = baseMs + incomingEpochMs
        if (candidate - nowMs >  (BLE_EPOCH_DIVISOR * 65536L / 2)) candidate -= BLE_EPOCH_DIVISOR * 65536L
        if (nowMs - candidate >  (BLE_EPOCH_DIVISOR * 65536L / 2)) candidate += BLE_EPOCH_DIVISOR * 65536L

        val diffMs = candidate - nowMs
        // Only accept if diff is reasonable (±2s). More would indicate corrupt/rogue data.
        if (diffMs.absoluteValue >= 5 && diffMs.absoluteValue <= 2000L) {
            pendingOffsetNs += diffMs * 1_000_000L
            localStratum     = STRATUM_BLE_BEACON
            syncSourcePeer   = "ble:$fromPeer"
            LogStore.info("swarm-timesync", "[BLE:$fromPeer] Beacon sync — diff=${diffMs}ms, stratum=$localStratum")
        }
    }

    /** ELRS-specific: treated as Stratum 4, one level below BLE. */
    @Synchronized
    fun onElrsEpochReceived(epochMs: Long) {
        if (localStratum <= STRATUM_LORA_ELRS) return
        val diffMs = epochMs - (syncedEpochMs() + pendingOffsetNs / 1_000_000L)
        if (diffMs.absoluteValue >= 5 && diffMs.absoluteValue <= 5000L) {
            pendingOffsetNs += diffMs * 1_000_000L
            localStratum     = STRATUM_LORA_ELRS
            syncSourcePeer   = "elrs"
            LogStore.info("swarm-timesync", "[ELRS] LoRa sync — diff=${diffMs}ms, stratum=$localStratum")
        }
    }

    // ─── GNSS Master Management ──────────────────────────────────────────────

    private fun evaluateGnssStratum() {
        val hasLock = AgentState.phoneGpsAlive && AgentState.phoneSatellites >= 6

        if (hasLock) {
            if (!wasGnssLocked || localStratum != STRATUM_GNSS) {
                localStratum    = STRATUM_GNSS
                syncSourcePeer  = "gnss"
                sampleCount     = MIN_SAMPLES_FOR_SYNC  // Treat GNSS as instant
                gnssLostAtMs    = 0L
                wasGnssLocked   = true
                LogStore.info("swarm-timesync", "GNSS locked → Stratum ${STRATUM_GNSS} Master (${AgentState.phoneSatellites} sats)")
            }
        } else if (wasGnssLocked) {
            // GNSS loss — start holdover
            if (gnssLostAtMs == 0L) {
                gnssLostAtMs = System.currentTimeMillis()
                LogStore.warn("swarm-timesync", "GNSS lost — holdover started (Stratum $localStratum)")
            }
            // Degrade to Stratum 2 after 30 seconds
            val lostDurationMs = System.currentTimeMillis() - gnssLostAtMs
            val steps          = (lostDurationMs / GNSS_HOLDOVER_STEP_MS).toInt()
            val degradedStratum = (steps + 1).coerceAtMost(STRATUM_WIFI_PTP)

            if (degradedStratum > localStratum) {
                localStratum = degradedStratum
                LogStore.warn("swarm-timesync", "Holdover degraded to Stratum $localStratum after ${lostDurationMs/1000}s")
            }

            // After 5 minutes without GNSS, cede authority
            if (lostDurationMs > 300_000L && syncSourcePeer == "gnss") {
                wasGnssLocked  = false
                localStratum   = STRATUM_UNSYNC
                LogStore.warn("swarm-timesync", "Holdover expired — Stratum $STRATUM_UNSYNC (UNSYNC)")
            }
        }
    }

    private fun broadcastGnssMasterBeacon() {
        val beacon = TimeSyncPing(
            src     = AgentIdentity.deviceId,
            stratum = STRATUM_GNSS,
            t1Ns    = syncedEpochNanos()
        )
        meshRouter.send("time_sync_ping", json.encodeToString(beacon))
    }

    private fun pingBestPeer() {
        val ping = TimeSyncPing(
            src     = AgentIdentity.deviceId,
            stratum = localStratum,
            t1Ns    = syncedEpochNanos()
        )
        meshRouter.send("time_sync_ping", json.encodeToString(ping))
    }

    private fun broadcastSolicit() {
        val solicit = TimeSyncSolicit(src = AgentIdentity.deviceId)
        meshRouter.send("time_sync_solicit", json.encodeToString(solicit))
    }

    // ─── Offset Slew ─────────────────────────────────────────────────────────

    /**
     * Apply the pending phase offset to the local clock gradually (≤ 50µs per 100ms tick).
     * This prevents temporal "jumps" that would corrupt event ordering in the swarm.
     */
    @Synchronized
    private fun applySlew() {
        val pending = pendingOffsetNs
        if (pending == 0L) return

        val delta = if (pending > 0L) {
            minOf(pending, MAX_SLEW_NS_PER_TICK)
        } else {
            -minOf(-pending, MAX_SLEW_NS_PER_TICK)
        }

        slewOffsetNs   += delta
        pendingOffsetNs -= delta
    }

    // ─── State Publisher ─────────────────────────────────────────────────────

    private fun publishState() {
        AgentState.swarmTimeSyncStratum  = localStratum
        AgentState.swarmTimeSyncOffsetMs = slewOffsetNs / 1_000_000.0
        AgentState.swarmTimeSyncRttMs    = emaRttMs
        AgentState.swarmTimeSyncSource   = when (localStratum) {
            STRATUM_GNSS       -> "✅ Stratum 1 — GNSS Master (UTC-Locked)"
            STRATUM_WIFI_PTP   -> "✅ Stratum 2 — PTP Wi-Fi/TCP ($syncSourcePeer)"
            STRATUM_BLE_BEACON -> "⚡ Stratum 3 — BLE Beacon ($syncSourcePeer)"
            STRATUM_LORA_ELRS  -> "📡 Stratum 4 — LoRa/ELRS Epoch"
            STRATUM_UNSYNC     -> "⚠️ Stratum 255 — UNSYNCHRONIZED"
            else               -> "Stratum $localStratum ($syncSourcePeer)"
        }
    }
}
