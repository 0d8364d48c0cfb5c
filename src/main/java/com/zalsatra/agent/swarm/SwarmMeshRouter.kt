/*
 * Relays typed JSON envelopes between friendly peers over newline-delimited TCP, suppressing
 * duplicates and limiting hops with a TTL. Peers enter the neighbour table through updateNeighbor,
 * which checks them with the security manager, registers them with the Dijkstra router and may
 * open an outbound socket. Inbound links arrive on the server socket and are registered from the
 * src of each envelope read on them. send stamps a new sequence number and hands the envelope to
 * routeEnvelope, which handles it locally via processLocalEnvelope and forwards a copy with ttl
 * reduced by one to the nearest connected neighbours, the Wi-Fi bearer and, for some types, the
 * ELRS manager. A cleanup loop launched by start prunes the seen-envelope cache and drops
 * neighbours not refreshed for 30 seconds.
 */
package com.zalsatra.agent.swarm

import android.content.Context
import android.util.Base64
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.rf.RfDefenseManager
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.swarm.compute.SwarmComputeEngine
import com.zalsatra.agent.swarm.routing.SwarmDijkstraRouter
import com.zalsatra.agent.swarm.routing.SwarmLinkGovernor
import com.zalsatra.agent.swarm.telemetry.SwarmTelemetryBatcher
import com.zalsatra.agent.swarm.telemetry.SwarmTelemetryRecord
import com.zalsatra.agent.swarm.time.SwarmTimeSyncEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets

/**
 * Swarm Mesh Socket Router.
 *
 * Provides low-latency mesh routing between friendly drones.
 * - Listens on a local TCP ServerSocket (e.g. port 8766) for incoming friendly peer links.
 * - Connects outgoing sockets to Wi-Fi Direct or isolated Wi-Fi broadcast peers.
 * - Supports multi-hop minimal-latency packet forwarding (TTL-checked).
 */
class SwarmMeshRouter(
    private val context: Context,
    private val scope: CoroutineScope,
    private val router: MavlinkRouter,
    private val security: SwarmSecurityManager
) {
    @Volatile var lteGateway: SwarmLteGateway? = null
    @Volatile var elrsManager: SwarmElrsManager? = null
    @Volatile var rfDefenseManager: RfDefenseManager? = null
    @Volatile var timeSyncEngine: SwarmTimeSyncEngine? = null
    @Volatile var wifiBearer: SwarmWifiBearer? = null
    @Volatile var telemetryBatcher: SwarmTelemetryBatcher? = null
    @Volatile var dijkstraRouter: SwarmDijkstraRouter? = null
    @Volatile var linkGovernor: SwarmLinkGovernor? = null
    @Volatile var computeEngine: SwarmComputeEngine? = null

    /**
     * Latched flag: the only write in this class sets it to true, so once set it stays set.
     */
    @Volatile var legacy24gPeerDetected: Boolean = false
        private set

    /**
     * Only the first detection logs; later calls, with any peer or RSSI, do nothing.
     */
    fun onLegacy24gPeerDetected(peerId: String, rssi: Int) {
        if (!legacy24gPeerDetected) {
            legacy24gPeerDetected = true
            LogStore.info(
                "swarm-mesh",
                "BLE Mesh: Detected legacy 2.4GHz drone ($peerId, RSSI: ${rssi}dBm). Multi-band bridge active."
            )
        }
    }

    // ── Public Data Structures ──────────────────────────────────────────────

    @Serializable
    data class MeshEnvelope(
        val src: String,         // Origin drone device ID
        val dest: String,        // Target destination ID (or "swarm_all" for broadcast)
        val seq: Long,           // Origin sequence number
        val ttl: Int,            // Remaining hops left
        val type: String,        // "mavlink" | "status" | "telemetry" | "cmd" | "threat"
        val payload: String      // Raw bytes (Base64) or JSON string payload
    )

    /**
     * Mutable per-peer record shared by the routing, connect, read and cleanup coroutines; socket
     * and outputStream are replaced together when a link opens or fails, and writers synchronize
     * on the node itself.
     */
    data class NeighborNode(
        val deviceId: String,
        val hostIp: String,
        val port: Int,
        var lastSeenMs: Long,
        var distanceMeters: Double = 0.0,
        @Volatile var socket: Socket? = null,
        @Volatile var outputStream: OutputStream? = null,
        @Volatile var isConnecting: Boolean = false
    )

    // ── Internal / State ────────────────────────────────────────────────────

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Keyed by device ID; the values are the same NeighborNode instances that the coroutines
     * mutate in place.
     */
    private val neighbors = ConcurrentHashMap<String, NeighborNode>()
    /**
     * Maps "src:seq" to the time it was first routed; drives duplicate and loop suppression and is
     * pruned by the cleanup loop.
     */
    private val seenEnvelopes = ConcurrentHashMap<String, Long>()
    /**
     * The first send uses seq 1; the counter starts from zero again for each new router instance.
     */
    private val seqGen = AtomicLong(0)

    /**
     * Set by start and cleared by stop; the accept loop and every incoming read loop stop once it
     * is false.
     */
    @Volatile var isRunning = false
        private set

    /**
     * Assigned on the IO coroutine that binds and closed from stop or the bind-retry handler.
     */
    private var serverSocket: ServerSocket? = null
    private var listenJob: Job? = null
    private var cleanupJob: Job? = null

    /**
     * MESH_PORT is used both to listen and as the connect target, so every peer is expected on the
     * same port; MAX_NEIGHBORS caps both new outbound connects and per-envelope fan-out.
     */
    companion object {
        const val MESH_PORT = 8766
        const val DEFAULT_TTL = 10
        const val MAX_NEIGHBORS = 6
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    fun start() {
        // Repeated calls while running are no-ops; after stop the router can be started again.
        if (isRunning) return
        isRunning = true
        
        // Start TCP server socket
        scope.launch(Dispatchers.IO) {
            // Bind and accept block, so they run on the IO dispatcher instead of the caller's
            // thread.
            startServerSocket()
        }

        // Start loop to clear old cache and stale peers
        startCleanupLoop()

        LogStore.info("swarm-mesh", "SwarmMeshRouter started on port $MESH_PORT (orgHash: ${security.getOrgHash()})")
    }

    /**
     * isRunning is cleared before the server socket closes, so the accept that then throws ends
     * startServerSocket through its generic catch without logging an error.
     */
    fun stop() {
        isRunning = false
        listenJob?.cancel()
        cleanupJob?.cancel()
        runCatching { serverSocket?.close() }
        
        // close neighbor sockets
        neighbors.values.forEach { neighbor ->
            runCatching { neighbor.socket?.close() }
        }
        // A later start therefore begins with an empty neighbour table.
        neighbors.clear()

        LogStore.info("swarm-mesh", "SwarmMeshRouter stopped")
    }

    // ── Neighbor Management ──────────────────────────────────────────────────

    fun updateNeighbor(deviceId: String, hostIp: String, distanceMeters: Double = 0.0) {
        // Our own ID is ignored so the router never records, connects to or routes through itself.
        if (deviceId == AgentIdentity.deviceId) return

        // Verify neighbor is actually friendly
        if (!security.isFriend(deviceId) && security.classifyDevice(security.getOrgHash(), deviceId, hostIp) != SwarmSecurityManager.TargetClass.FRIEND) {
            // A peer passes if either check succeeds: already known as a friend, or classified
            // FRIEND against our org hash; otherwise nothing is recorded.
            return
        }

        // computeIfAbsent keeps the first hostIp; later calls with another address only refresh
        // lastSeenMs and distance, so the connect target stays the original address.
        val neighbor = neighbors.computeIfAbsent(deviceId) {
            NeighborNode(deviceId, hostIp, MESH_PORT, System.currentTimeMillis(), distanceMeters)
        }
        neighbor.lastSeenMs = System.currentTimeMillis()
        neighbor.distanceMeters = distanceMeters
        
        // Refreshes the shared peer count and summary on every accepted update.
        updateSwarmStateSummary()

        val type = when {
            hostIp.startsWith("nan://") -> com.zalsatra.agent.swarm.routing.SwarmBearerType.WIFI_AWARE_5GHZ
            hostIp.startsWith("ble://") -> com.zalsatra.agent.swarm.routing.SwarmBearerType.BLE_MESH
            hostIp.startsWith("lora://") -> com.zalsatra.agent.swarm.routing.SwarmBearerType.EXPRESS_LRS_LORA
            else -> com.zalsatra.agent.swarm.routing.SwarmBearerType.WIFI_DIRECT_5GHZ
        }
        dijkstraRouter?.updateLocalNeighbor(com.zalsatra.agent.swarm.routing.SwarmNeighborLink(
            deviceId,
            type,
            distanceMeters = distanceMeters
        ))

        // Initiate outbound socket connect if IP is valid and not already started
        if (!neighbor.hostIp.startsWith("nan://") && !neighbor.hostIp.startsWith("sta://") && !neighbor.hostIp.startsWith("ble://") && !neighbor.hostIp.startsWith("lora://")) {
            // Reached only for addresses without the nan, sta, ble or lora prefixes, so those
            // peers never get an outbound TCP socket from here.
            if (neighbor.socket == null || neighbor.socket?.isClosed == true) {
                if (!neighbor.isConnecting) {
                    // Counts connected sockets, inbound ones included; with six already connected
                    // a seventh peer is still recorded and given to the Dijkstra router but gets
                    // no outbound socket until one drops.
                    val activeNodes = neighbors.values.count { it.socket?.isConnected == true }
                    if (activeNodes < MAX_NEIGHBORS) {
                        // Set before launching so repeated updates during a pending connect don't
                        // start a second attempt; connectToNeighbor clears it on success and
                        // failure.
                        neighbor.isConnecting = true
                        scope.launch(Dispatchers.IO) {
                            connectToNeighbor(neighbor)
                        }
                    }
                }
            }
        }
    }

    // ── Transmitting & Routing ──────────────────────────────────────────────

    /**
     * Send a typed payload over the mesh.
     */
    fun send(type: String, payload: String, dest: String = "swarm_all") {
        // Every locally originated envelope starts with DEFAULT_TTL hops.
        val env = MeshEnvelope(
            src = AgentIdentity.deviceId,
            dest = dest,
            seq = seqGen.incrementAndGet(),
            ttl = DEFAULT_TTL,
            type = type,
            payload = payload
        )
        routeEnvelope(env)
    }

    /**
     * Route or forward the envelope through the mesh.
     */
    internal fun routeEnvelope(env: MeshEnvelope) {
        // Identity is origin plus sequence, so the same packet arriving by several paths or with
        // different ttl values maps to one key.
        val envId = "${env.src}:${env.seq}"
        // Prevent loops by filtering out seen packets
        if (seenEnvelopes.putIfAbsent(envId, System.currentTimeMillis()) != null) {
            // putIfAbsent returns the earlier timestamp for a repeat; our own sends also enter the
            // cache here, so echoes relayed back by peers are dropped.
            return
        }

        // 1. Process locally if destination matches or is broadcast
        if (env.dest == AgentIdentity.deviceId || env.dest == "swarm_all") {
            // Broadcasts are both handled locally and forwarded below.
            processLocalEnvelope(env)
        }

        // 2. Forward to neighbors if TTL > 0 and destination is not this device
        if (env.dest != AgentIdentity.deviceId && env.ttl > 0) {
            // The ttl check uses the incoming value: send forwards with 9, a node receiving 1
            // forwards with 0, and a node receiving 0 processes but stops, so a broadcast reaches
            // at most 10 hops.
            val fwdEnv = env.copy(ttl = env.ttl - 1)
            // The trailing newline frames the envelope for readLine on the receiving side.
            val fwdJson = json.encodeToString(MeshEnvelope.serializer(), fwdEnv) + "\n"
            
            // Forward to top 6 nearest neighbors
            val activeNeighbors = neighbors.values
                .filter { it.socket?.isConnected == true }
                .sortedBy { if (it.distanceMeters <= 0.0) Double.MAX_VALUE else it.distanceMeters }
                .take(MAX_NEIGHBORS)
                
            // Nearest first, with distances of 0 or less treated as unknown and sorted last; each
            // write runs in its own coroutine so one slow peer doesn't hold up the others.
            activeNeighbors.forEach { neighbor ->
                scope.launch(Dispatchers.IO) {
                    // One writer at a time per neighbour, so lines never interleave
                    runCatching { synchronized(neighbor) {
                        // On failure the link is closed and cleared but the node stays in the
                        // table, so a later updateNeighbor can reconnect it.
                        neighbor.outputStream?.write(fwdJson.toByteArray())
                        neighbor.outputStream?.flush()
                    } }.onFailure {
                        runCatching { neighbor.socket?.close() }
                        neighbor.socket = null
                        neighbor.outputStream = null
                    }
                }
            }
            
            // Also broadcast over SwarmWifiBearer for high speed local links
            wifiBearer?.broadcastHighSpeed(fwdEnv.type, fwdJson)

            // Also sync over ELRS link if critical or broadcast
            if (env.type == "cmd" || env.type == "threat" || env.type == "time_sync_ping" || env.dest == "swarm_all") {
                // The ELRS manager receives the incoming env with its ttl unchanged, not the
                // decremented copy.
                elrsManager?.broadcastEnvelope(env)
            }
        }
    }

    /**
     * Runs on the caller's thread, which is the socket read loop for received envelopes; unknown
     * types are ignored, and runCatching keeps a bad payload from ending that loop.
     */
    private fun processLocalEnvelope(env: MeshEnvelope) {
        when (env.type) {
            "mavlink" -> {
                runCatching {
                    // The decoded bytes go to the flight-controller router in a coroutine on the
                    // scope's own dispatcher.
                    val bytes = Base64.decode(env.payload, Base64.NO_WRAP)
                    scope.launch {
                        router.toFc(bytes)
                    }
                }
            }
            "status", "telemetry" -> {
                // The raw payload is relayed to the LTE gateway first; the record decode below
                // only applies when it is Base64 of at least one record's length, and other
                // payloads are skipped.
                lteGateway?.proxyRelayedTelemetry(env.src, env.payload)

                // Unpack compact binary records if applicable
                runCatching {
                    val rawBytes = Base64.decode(env.payload, Base64.NO_WRAP)
                    if (rawBytes.size >= SwarmTelemetryRecord.RECORD_SIZE_BYTES) {
                        telemetryBatcher?.ingestRawRecord(rawBytes)
                    }
                }
            }
            "swarm_telemetry_record" -> {
                runCatching {
                    val rawBytes = Base64.decode(env.payload, Base64.NO_WRAP)
                    // Unlike the status path, no size check here; whatever decodes goes to the
                    // batcher.
                    telemetryBatcher?.ingestRawRecord(rawBytes)
                }
            }
            "video_pull_req" -> {
                linkGovernor?.grantVideoFocus(env.src)
            }
            "lsa" -> {
                runCatching {
                    // The payload is a JSON-encoded announcement; one that fails to decode is
                    // dropped.
                    val lsa = json.decodeFromString<com.zalsatra.agent.swarm.routing.SwarmLinkStateAnnouncement>(env.payload)
                    dijkstraRouter?.ingestLsa(lsa)
                }
            }
            "threat" -> {
                LogStore.warn("swarm-mesh", "🚨 CRITICAL SWARM THREAT FROM ${env.src}: ${env.payload}")
            }
            "rf_telemetry" -> {
                rfDefenseManager?.onPeerRfTelemetryReceived(env.src, env.payload)
                runCatching {
                    val rfJson = json.parseToJsonElement(env.payload) as? JsonObject
                    // toString on a JSON number yields its literal, so 47.5 parses; a quoted
                    // "47.5" keeps its quotes and falls back to the default, as does a missing
                    // key.
                    val lat = rfJson?.get("lat")?.toString()?.toDoubleOrNull() ?: 0.0
                    val lng = rfJson?.get("lon")?.toString()?.toDoubleOrNull() ?: 0.0
                    val alt = rfJson?.get("alt")?.toString()?.toDoubleOrNull() ?: 0.0
                    val rssi = rfJson?.get("rssi")?.toString()?.toDoubleOrNull() ?: -70.0
                    // Dropped if either coordinate is exactly 0.0, which also covers missing or
                    // unparsable ones; altitude may be zero.
                    if (lat != 0.0 && lng != 0.0) {
                        computeEngine?.ingestRfReport(
                            com.zalsatra.agent.swarm.compute.JammerMultilaterator.RfReport(env.src, lat, lng, alt, rssi)
                        )
                    }
                }
            }
            "ai_target" -> {
                runCatching {
                    val targetObj = json.parseToJsonElement(env.payload) as? JsonObject
                    val lat = targetObj?.get("lat")?.toString()?.toDoubleOrNull() ?: 0.0
                    val lng = targetObj?.get("lon")?.toString()?.toDoubleOrNull() ?: 0.0
                    val alt = targetObj?.get("alt")?.toString()?.toDoubleOrNull() ?: 0.0
                    val bearing = targetObj?.get("bearing")?.toString()?.toDoubleOrNull() ?: 0.0
                    val pitch = targetObj?.get("pitch")?.toString()?.toDoubleOrNull() ?: 0.0
                    // A JSON string's toString includes its quotes, so they are stripped here.
                    val targetClass = targetObj?.get("class")?.toString()?.replace("\"", "") ?: "target"
                    computeEngine?.ingestOpticalRay(
                        com.zalsatra.agent.swarm.compute.TargetRayTriangulator.OpticalRay(
                            env.src, lat, lng, alt, bearing, pitch, targetClass
                        )
                    )
                }
            }
            "time_sync_ping" -> {
                // The time-sync handlers receive the origin ID, with the payload where there is
                // one.
                timeSyncEngine?.onPingReceived(env.src, env.payload)
            }
            "time_sync_pong" -> {
                timeSyncEngine?.onPongReceived(env.src, env.payload)
            }
            "time_sync_solicit" -> {
                timeSyncEngine?.onSolicitReceived(env.src)
            }
            "cmd" -> {
                LogStore.info("swarm-mesh", "Received swarm command from ${env.src}: ${env.payload}")
            }
        }
    }

    // ── Networking Helpers ──────────────────────────────────────────────────

    private fun startServerSocket() {
        // retries only feeds the log message; there is no limit, and binding is retried every two
        // seconds while running.
        var retries = 0
        while (isRunning) {
            try {
                // serverSocket is assigned before bind so the retry handler and stop can close a
                // socket that failed to bind.
                val ss = ServerSocket().also { serverSocket = it }.apply {
                    // reuseAddress takes effect only when set before bind.
                    reuseAddress = true
                    bind(InetSocketAddress(MESH_PORT))
                }
                retries = 0
                LogStore.info("swarm-mesh", "ServerSocket bound on port $MESH_PORT")

                while (isRunning) {
                    // Blocks until a peer connects; each connection gets its own coroutine so the
                    // loop returns to accept at once.
                    val sock = ss.accept()
                    scope.launch(Dispatchers.IO) {
                        handleIncomingSocket(sock)
                    }
                }
            } catch (err: BindException) {
                // Port already in use. Retry after 2s
                runCatching { serverSocket?.close() }
                retries++
                LogStore.warn("swarm-mesh", "EC-7: Port $MESH_PORT in use, retry $retries after 2s: ${err.message}")
                // Blocks this IO thread for the pause rather than suspending; the outer loop then
                // re-checks isRunning.
                Thread.sleep(2000)
            } catch (err: Exception) {
                if (isRunning) {
                    LogStore.warn("swarm-mesh", "ServerSocket error: ${err.message}")
                }
                // Any non-bind error ends the listener; only a stop followed by a new start
                // launches another.
                return
            }
        }
    }

    private fun handleIncomingSocket(sock: Socket) {
        // A peer silent for 30 seconds makes readLine throw, which closes the socket in onFailure.
        sock.soTimeout = 30_000
        val clientIp = sock.inetAddress?.hostAddress ?: ""
        runCatching {
            val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8), 8192)
            val outStream = sock.getOutputStream()

            while (isRunning && !sock.isClosed) {
                val line = reader.readLine() ?: break
                if (line.isEmpty()) continue
                // A malformed line throws and ends the whole connection, not just that line.
                val env = json.decodeFromString(MeshEnvelope.serializer(), line)

                // Register incoming peer node socket to allow direct writes back
                if (env.src.isNotEmpty() && env.src != AgentIdentity.deviceId) {
                    // A new inbound peer is recorded with distance 1.0, so it sorts ahead of
                    // unknown-distance peers; an existing node keeps its hostIp but takes this
                    // socket.
                    val neighbor = neighbors.computeIfAbsent(env.src) {
                        NeighborNode(env.src, clientIp, MESH_PORT, System.currentTimeMillis(), 1.0, sock, outStream)
                    }
                    neighbor.socket = sock
                    neighbor.outputStream = outStream
                    // Called for every envelope, so traffic alone keeps the peer clear of the
                    // 30-second stale check; with the socket now open no outbound connect starts.
                    updateNeighbor(env.src, clientIp, neighbor.distanceMeters)
                }

                // Routed regardless of src; copies of our own envelopes are dropped by the seen
                // cache.
                routeEnvelope(env)
            }
            sock.close() // The peer closed its end
        }.onFailure {
            runCatching { sock.close() }
        }
    }

    private fun connectToNeighbor(neighbor: NeighborNode) {
        runCatching {
            val sock = Socket()
            // In this class the outbound socket is only written to, so soTimeout affects reads
            // only; connect gives up after four seconds.
            sock.soTimeout = 5000
            sock.connect(InetSocketAddress(neighbor.hostIp, neighbor.port), 4000)
            neighbor.socket = sock
            neighbor.outputStream = sock.getOutputStream()
            LogStore.info("swarm-mesh", "Connected mesh socket to ${neighbor.deviceId} (${neighbor.hostIp})")
        }.onFailure { err ->
            neighbor.socket = null
            neighbor.outputStream = null
            LogStore.warn("swarm-mesh", "Failed to connect to ${neighbor.deviceId}: ${err.message}")
        }
        // Cleared after both outcomes so a later updateNeighbor can retry while the socket is null
        // or closed.
        neighbor.isConnecting = false
    }

    private fun startCleanupLoop() {
        cleanupJob = scope.launch {
            while (isActive) {
                // Runs every ten seconds until stop cancels the job.
                delay(10_000)
                val now = System.currentTimeMillis()
                
                // 1. Cap the cache at 2,000 entries by dropping the oldest down to 1,000
                if (seenEnvelopes.size > 2000) {
                    // With 2,500 entries the 1,500 oldest are removed, leaving 1,000; the age pass
                    // below then drops anything older than 60 seconds.
                    val oldest = seenEnvelopes.entries.sortedBy { it.value }.take(seenEnvelopes.size - 1000)
                    oldest.forEach { seenEnvelopes.remove(it.key) }
                }
                
                // Cleanup cache age > 60 seconds
                seenEnvelopes.entries.removeAll { now - it.value > 60_000 }

                // Cleanup stale neighbors not seen in > 30 seconds
                neighbors.entries.removeAll { (_, neighbor) ->
                    val stale = now - neighbor.lastSeenMs > 30_000
                    // A stale neighbour is removed from the Dijkstra router and its socket closed
                    // in the same pass; returning stale removes it from the map.
                    if (stale) {
                        dijkstraRouter?.removeLocalNeighbor(neighbor.deviceId)
                        runCatching { neighbor.socket?.close() }
                        neighbor.socket = null
                        neighbor.outputStream = null
                    }
                    stale
                }

                // Refreshed after pruning so the shared count reflects removals.
                updateSwarmStateSummary()
            }
        }
    }

    /**
     * Counts every recorded neighbour, connected or not.
     */
    fun getNeighborCount(): Int = neighbors.size

    fun getNeighborSummary(): String {
        if (neighbors.isEmpty()) return "Scanning for peer drones..."
        return neighbors.values.joinToString("\n") { n ->
            " └─ ${n.deviceId} (${n.hostIp}): FRIEND @ ${"%.1f".format(n.distanceMeters)}m"
        }
    }

    /**
     * Writes the shared AgentState fields; called from updateNeighbor on any caller's thread and
     * from the cleanup loop.
     */
    private fun updateSwarmStateSummary() {
        AgentState.swarmPeersCount = neighbors.size
        AgentState.swarmPeersSummary = getNeighborSummary()
    }
}
