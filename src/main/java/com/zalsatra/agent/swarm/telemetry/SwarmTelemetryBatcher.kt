package com.zalsatra.agent.swarm.telemetry

import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.swarm.SwarmSecurityManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Coroutine-driven 2 Hz telemetry coalescer & matrix broadcaster.
 * Buffers telemetry records received from remote agent nodes, merges them with
 * local state, and emits an encoded batch of all active records on each tick.
 */
class SwarmTelemetryBatcher(
    private val scope: CoroutineScope,
    private val security: SwarmSecurityManager,
    private val emitIntervalMs: Long = 500L
) {
    // Backing gossip map: device_id_hash -> last received/emitted record
    private val matrix = ConcurrentHashMap<Int, StampedRecord>()

    // Sequence ID generator for broadcast packets
    private val batchSeqGen = AtomicInteger(1)

    private var tickerJob: Job? = null

    // Shared flow of encoded batches to broadcast
    private val _batches = MutableSharedFlow<ByteArray>(extraBufferCapacity = 16)
    val batches: SharedFlow<ByteArray> = _batches

    /**
     * Volatile so the loop sees a stop() made from another thread.
     */
    @Volatile
    var isRunning: Boolean = false
        private set

    private data class StampedRecord(
        val record: SwarmTelemetryRecord,
        val receivedAtMs: Long
    )

    /**
     * Start the 2 Hz telemetry coalescer loop.
     * Launches a coroutine that wakes every emitIntervalMs (500 ms by default) to:
     * 1. Read local AgentState telemetry into own node record.
     * 2. Prune stale nodes (>5s) from the matrix.
     * 3. Bundle active records into a TelemetryBatch and serialize it.
     * 4. Emit binary frame to batches SharedFlow for broadcast transport.
     */
    fun start() {
        /**
         * Calling start while already running does nothing.
         */
        if (isRunning) return
        isRunning = true

        tickerJob = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                // An exception in one tick is discarded, and the loop keeps running.
                runCatching {
                    // Step 1: Add local node telemetry
                    recordLocalDroneState()

                    // Step 2: Prune dead nodes that haven't been seen in >5s
                    pruneStaleNodes()

                    // Step 3 & 4: Encode active matrix state and broadcast
                    val batchBytes = buildCurrentBatch()
                    if (batchBytes != null) {
                        // Never suspends. Batches are dropped when there is no subscriber, or when
                        // a slow one has filled the 16-slot buffer.
                        _batches.tryEmit(batchBytes)
                    }
                }
                delay(emitIntervalMs)
            }
        }
        LogStore.info("swarm-telemetry", "SwarmTelemetryBatcher started (2Hz matrix coalescing active)")
    }

    /**
     * Stop the coalescer loop and clear the matrix.
     */
    fun stop() {
        isRunning = false
        tickerJob?.cancel()
        matrix.clear()
        LogStore.info("swarm-telemetry", "SwarmTelemetryBatcher stopped")
    }

    /**
     * Ingest a decoded telemetry record from a remote swarm peer.
     */
    fun ingestRemoteRecord(record: SwarmTelemetryRecord) {
        // The newest record per hash replaces the older one. Staleness uses the local arrival
        // time, not any time inside the record.
        matrix[record.deviceIdShortHash] = StampedRecord(record, System.currentTimeMillis())
    }

    /**
     * Decode a raw record at the given offset and ingest it if decoding succeeds.
     */
    fun ingestRawRecord(bytes: ByteArray, offset: Int = 0) {
        val record = SwarmTelemetryCodec.decodeRecord(bytes, offset) ?: return
        ingestRemoteRecord(record)
    }

    /**
     * Synchronize the local host aircraft state into the swarm gossip matrix.
     * Extracts current coordinates, heading, altitude, arming state, threat flags, etc.
     */
    fun recordLocalDroneState() {
        val record = createLocalTelemetryRecord()
        matrix[record.deviceIdShortHash] = StampedRecord(record, System.currentTimeMillis())
    }

    /**
     * Create a [SwarmTelemetryRecord] from current host global state.
     */
    fun createLocalTelemetryRecord(): SwarmTelemetryRecord {
        // The map key is this hash, so two devices with equal hashes overwrite each other.
        val hash = AgentIdentity.deviceId.hashCode()

        // 1. Position & Altitude
        val lat = if (AgentState.droneLat != 0.0) AgentState.droneLat else AgentState.phoneLat
        val lon = if (AgentState.droneLon != 0.0) AgentState.droneLon else AgentState.phoneLon
        val altRel = if (AgentState.fcAltRelMeters != 0.0) AgentState.fcAltRelMeters else AgentState.baroAltitudeMeters
        val heading = if (AgentState.fcHeadingDeg != 0.0) AgentState.fcHeadingDeg else AgentState.phoneImuYawDeg
        
        // Stored as degrees times 1e7. For example, 47.1234567 becomes 471234567, and ±180 degrees
        // still fits in an Int.
        val latE7 = (lat * 1e7).toInt()
        val lonE7 = (lon * 1e7).toInt()
        // Stored in decimetres and clamped to the Short range, so 12.34 m becomes 123.
        val altRelDm = (altRel * 10).toInt().coerceIn(-32768, 32767).toShort()
        // Wraps any heading into 0..359.99 before scaling. For example, -90 gives 270, stored as
        // 27000 centidegrees, which always fits a UShort.
        val headingCdeg = ((heading % 360 + 360) % 360 * 100).toInt().toUShort()

        // 2. Velocity & kinematic metrics
        val speed = if (AgentState.fcGroundSpeed > 0.0) AgentState.fcGroundSpeed else AgentState.phoneSpeedMs.toDouble()
        val groundspeedCms = (speed * 100).toInt().coerceIn(0, 65535).toUShort()

        // 3. Power & Avionics
        val batteryCv = (AgentState.fcBatteryVoltage * 100).toInt().coerceIn(0, 65535).toUShort()
        val batteryPct = AgentState.fcBatteryRemaining.toInt().coerceIn(0, 100).toUByte()
        val armed = AgentState.fcArmed
        
        // Hash flight mode string to 7-bit integer space (0 to 127)
        val flightModeHash = (AgentState.fcFlightMode.hashCode() and 0x7F).toUByte()

        // 4. Swarm Network Telemetry
        val timeStratum = AgentState.swarmTimeSyncStratum.coerceIn(1, 15).toUByte()
        // Scales link quality into four bits. For example, 87 becomes 8, and values of 150 or more
        // become 15.
        val linkQuality = (AgentState.elrsLinkQuality / 10).coerceIn(0, 15).toUByte()

        // 5. Status Boolean Flags
        val hasFix = AgentState.phoneGpsAlive || AgentState.fcGpsFixType >= 2
        val jammed = AgentState.gpsSpoofDetected || AgentState.phoneRfJammingScore > 50.0 || AgentState.phoneRfSpoofingScore > 50.0
        val seen = AgentState.lastDetectedTargetSummary.isNotBlank() && !AgentState.lastDetectedTargetSummary.contains("No active targets") && !AgentState.lastDetectedTargetSummary.contains("No optical targets")
        val gateway = AgentState.swarmLteActive // Assume this node is a gateway if LTE data is online

        return SwarmTelemetryRecord(
            deviceIdShortHash = hash,
            latE7 = latE7,
            lonE7 = lonE7,
            altRelDm = altRelDm,
            headingCdeg = headingCdeg,
            groundspeedCms = groundspeedCms,
            batteryCv = batteryCv,
            batteryPct = batteryPct,
            flightMode = flightModeHash,
            isArmed = armed,
            stratum = timeStratum,
            linkQuality = linkQuality,
            hasGpsFix = hasFix,
            isThreatActive = jammed,
            isTargetSeen = seen,
            isGateway = gateway
        )
    }

    /**
     * Compact all entries in the current matrix state into a single broadcast batch.
     */
    fun buildCurrentBatch(): ByteArray? {
        val records = matrix.values.map { it.record }
        // With an empty matrix no frame is built and nothing is emitted.
        if (records.isEmpty()) return null

        val orgHashInt = security.getOrgHash().hashCode()
        // The counter starts at 1, so the first batch carries 2. After Int.MAX_VALUE it wraps to
        // negative.
        val seq = batchSeqGen.incrementAndGet()
        val timestampMs = System.currentTimeMillis()

        val batch = SwarmTelemetryCodec.TelemetryBatch(
            orgHashInt = orgHashInt,
            batchSeq = seq,
            timestampMs = timestampMs,
            records = records
        )

        return SwarmTelemetryCodec.encodeBatch(batch)
    }

    /**
     * Purge nodes other than the local one from the matrix that have not been heard from in over 5 seconds.
     */
    private fun pruneStaleNodes() {
        val now = System.currentTimeMillis()
        val localHash = AgentIdentity.deviceId.hashCode()
        
        // Removing through the iterator is allowed on ConcurrentHashMap while ingest threads keep
        // writing.
        val iterator = matrix.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val ts = entry.value.receivedAtMs
            // The local entry is never pruned. With the default 500 ms interval, a remote node
            // goes silent for about ten ticks before removal.
            if (entry.key != localHash && now - ts > 5000) {
                iterator.remove()
            }
        }
    }

    /**
     * Active concurrent nodes in current coalesce matrix.
     */
    fun getActiveNodeCount(): Int = matrix.size
}
