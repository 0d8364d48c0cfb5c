package com.zalsatra.agent.swarm.routing

import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.LogStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * SwarmLinkGovernor: Domain-agnostic 4-Tier Traffic & Link-Governor Engine.
 * Prioritizes command & control packets over bulk video streams, keeping low-bandwidth links
 * from choking on video streams.
 */
class SwarmLinkGovernor(
    private val scope: CoroutineScope,
    private val localNodeId: String = AgentIdentity.deviceId
) {

    enum class TrafficTier(val priority: Int, val maxQueueCapacity: Int) {
        TIER_0_CRITICAL(0, 256),   // C2 commands, abort, RTL, disarm, time sync, threats
        TIER_1_CORE_STATE(1, 64),  // Telemetry, MAVLink, status, LSA
        TIER_2_TACTICAL(2, 32),    // Ranging, RF telemetry, AI targets
        TIER_3_BULK_VIDEO(3, 8)    // Video, image frames, pointclouds
    }

    data class QueuedPacket(
        val type: String,
        val destinationId: String,
        val payload: String,
        val tier: TrafficTier,
        val timestampMs: Long = System.currentTimeMillis()
    )

    /**
     * With DROP_OLDEST a full queue discards its oldest packet, so trySend never fails for lack of
     * space; it fails only once the queue is cancelled.
     */
    private val tier0Queue = Channel<QueuedPacket>(TrafficTier.TIER_0_CRITICAL.maxQueueCapacity, BufferOverflow.DROP_OLDEST)
    private val tier1Queue = Channel<QueuedPacket>(TrafficTier.TIER_1_CORE_STATE.maxQueueCapacity, BufferOverflow.DROP_OLDEST)
    private val tier2Queue = Channel<QueuedPacket>(TrafficTier.TIER_2_TACTICAL.maxQueueCapacity, BufferOverflow.DROP_OLDEST)
    private val tier3Queue = Channel<QueuedPacket>(TrafficTier.TIER_3_BULK_VIDEO.maxQueueCapacity, BufferOverflow.DROP_OLDEST)

    private val bandwidthBudgetKbps = AtomicInteger(10000)
    private val videoFocusExpiryMs = ConcurrentHashMap<String, Long>() // DroneId -> ExpireMs
    private var dispatchJob: Job? = null

    @Volatile
    var isRunning: Boolean = false
        private set

    fun start(onDispatchPacket: (QueuedPacket) -> Unit) {
        // A repeat call while running is ignored and keeps the first callback.
        if (isRunning) return
        isRunning = true

        dispatchJob = scope.launch(Dispatchers.Default) {
            // The 5 ms pause on an empty poll keeps this loop from spinning; an exception from
            // onDispatchPacket drops only that packet.
            while (isActive && isRunning) {
                val packetToSend = pollHighestPriorityPacket()
                if (packetToSend != null) {
                    runCatching { onDispatchPacket(packetToSend) }
                } else {
                    delay(5)
                }
            }
        }
        LogStore.info("swarm-qos", "SwarmLinkGovernor active (4-Tier QoS & Anti-Choke running)")
    }

    fun stop() {
        // Cancelled queues are never recreated, so after stop every enqueue returns false, even if
        // start is called again.
        isRunning = false
        dispatchJob?.cancel()
        tier0Queue.cancel()
        tier1Queue.cancel()
        tier2Queue.cancel()
        tier3Queue.cancel()
        LogStore.info("swarm-qos", "SwarmLinkGovernor stopped")
    }

    /** Classify a transport packet type into a QoS Tier. */
    fun classifyPacket(type: String): TrafficTier {
        // Unlisted types fall back to TIER_1_CORE_STATE.
        return when (type) {
            "abort", "rtl", "disarm",
            "time_sync_ping", "time_sync_pong", "time_sync_solicit",
            "cmd", "threat" -> TrafficTier.TIER_0_CRITICAL

            "telemetry", "mavlink", "status", "lsa" -> TrafficTier.TIER_1_CORE_STATE

            "ranging", "rf_telemetry", "ai_target" -> TrafficTier.TIER_2_TACTICAL

            "video", "image_frame", "pointcloud" -> TrafficTier.TIER_3_BULK_VIDEO

            "swarm_telemetry_record" -> TrafficTier.TIER_1_CORE_STATE
            else -> TrafficTier.TIER_1_CORE_STATE
        }
    }

    fun enqueue(type: String, dest: String, payload: String): Boolean {
        val tier = classifyPacket(type)
        val packet = QueuedPacket(type, dest, payload, tier)

        // Check active video streaming restrictions (prevents flooding on low-capacity links)
        if (tier == TrafficTier.TIER_3_BULK_VIDEO && !isVideoStreamingPermitted(dest)) {
            return false
        }

        val status = when (tier) {
            TrafficTier.TIER_0_CRITICAL -> tier0Queue.trySend(packet)
            TrafficTier.TIER_1_CORE_STATE -> tier1Queue.trySend(packet)
            TrafficTier.TIER_2_TACTICAL -> tier2Queue.trySend(packet)
            TrafficTier.TIER_3_BULK_VIDEO -> tier3Queue.trySend(packet)
        }
        return status.isSuccess
    }

    /** Bearer restriction check: ensures lower QoS tiers do NOT flood low-bandwidth bearers like LoRa */
    fun isBearerPermitted(tier: TrafficTier, bearerType: SwarmBearerType): Boolean {
        return when (tier) {
            TrafficTier.TIER_0_CRITICAL -> true // C2 can go over any active link
            TrafficTier.TIER_1_CORE_STATE -> bearerType != SwarmBearerType.EXPRESS_LRS_LORA // Any bearer except LoRa
            // Tier 2 never uses BLE_MESH or LoRa; tier 3 is limited to the two 5 GHz bearers.
            TrafficTier.TIER_2_TACTICAL -> bearerType in setOf(SwarmBearerType.WIFI_AWARE_5GHZ, SwarmBearerType.WIFI_DIRECT_5GHZ, SwarmBearerType.WIFI_DIRECT_2GHZ)
            TrafficTier.TIER_3_BULK_VIDEO -> bearerType in setOf(SwarmBearerType.WIFI_AWARE_5GHZ, SwarmBearerType.WIFI_DIRECT_5GHZ)
        }
    }

    /** Video streaming focus control: grants video streaming permission to a drone for a limited time */
    fun grantVideoFocus(droneId: String, durationMs: Long = 10000L) {
        // A new grant replaces the previous expiry rather than adding to it.
        videoFocusExpiryMs[droneId] = System.currentTimeMillis() + durationMs
        // Whole seconds only: 1500 ms logs as 1s.
        LogStore.info("swarm-qos", "Video focus granted for $droneId for ${durationMs / 1000}s")
    }

    fun isVideoStreamingPermitted(droneId: String): Boolean {
        val expiry = videoFocusExpiryMs[droneId] ?: return false
        // Strict comparison: at the exact expiry millisecond permission is already gone.
        return System.currentTimeMillis() < expiry
    }

    fun updateBandwidthBudget(kbps: Int) {
        // Clamped to 32..50000, so 10 becomes 32 and 80000 becomes 50000.
        bandwidthBudgetKbps.set(kbps.coerceIn(32, 50000))
    }

    /**
     * Strict priority: a lower tier is served only when every higher tier is empty, so steady tier
     * 0 traffic can starve video indefinitely.
     */
    private fun pollHighestPriorityPacket(): QueuedPacket? {
        tier0Queue.tryReceive().getOrNull()?.let { return it }
        tier1Queue.tryReceive().getOrNull()?.let { return it }
        tier2Queue.tryReceive().getOrNull()?.let { return it }
        tier3Queue.tryReceive().getOrNull()?.let { return it }
        return null
    }
}
