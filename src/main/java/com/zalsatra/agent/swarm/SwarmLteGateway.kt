/*
 * Turns the device into a mesh gateway while its active network is cellular with internet access,
 * and back into an ordinary relay client when it is not. A monitor loop checks connectivity every
 * 3 seconds and, on each change, updates hasActiveLte, the shared agent state and the routing
 * graph, and announces itself to the mesh. While LTE is active, batches from the telemetry batcher
 * and per-drone relayed telemetry are pushed to the Convex backend. Mission Control commands and
 * video focus requests are handled locally or wrapped in mesh envelopes. Assign telemetryBatcher
 * before calling start, because the upload loop reads it only once.
 */
package com.zalsatra.agent.swarm

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zalsatra.agent.cloud.ConvexClient
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.swarm.routing.SwarmDijkstraRouter
import com.zalsatra.agent.swarm.telemetry.SwarmTelemetryBatcher
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 4G LTE / Cloud Gateway Coordinator.
 * Acts as an elastic swarm gateway proxy.
 * When it detects an active Cellular/4G/5G interface, it automatically elects itself as a gateway proxy.
 *
 *   - Monitors active Cellular interfaces.
 *   - Proxies telemetry batches to Convex cloud.
 *   - Relays MC downlink MAVLink commands to the FC or across the mesh.
 *   - Grants Video Focus pulls to nodes.
 */
class SwarmLteGateway(
    private val context: Context,
    private val scope: CoroutineScope,
    private val router: MavlinkRouter,
    private val mesh: SwarmMeshRouter,
    private val security: SwarmSecurityManager
) {
    /**
     * The safe cast yields null if the service is missing, and checkCellularConnectivity then
     * always reports false.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Written only by the monitor loop and stop(); it gates both batch uploads and
     * proxyRelayedTelemetry.
     */
    @Volatile
    var hasActiveLte: Boolean = false
        private set

    @Volatile
    var isRunning: Boolean = false
        private set

    /**
     * Assigned from outside; the monitor loop reads it on every pass, so it may be set after
     * start().
     */
    @Volatile
    var dijkstraRouter: SwarmDijkstraRouter? = null

    @Volatile
    var telemetryBatcher: SwarmTelemetryBatcher? = null

    private var gatewayJob: Job? = null
    private var batchUploadJob: Job? = null
    /**
     * Maps each origin device id to the time in milliseconds it was last proxied; the monitor loop
     * prunes entries older than a minute.
     */
    private val proxiedDrones = ConcurrentHashMap<String, Long>()

    /**
     * Copied into the routing graph and the announcement only on an LTE transition, so a change
     * while already a gateway takes effect at the next transition.
     */
    @Volatile
    var estimatedUplinkKbps: Int = 8000 // Default 4G uplink speed estimation

    fun start() {
        // Prevents a second start from launching duplicate monitor and upload loops.
        if (isRunning) return
        isRunning = true
        startLteMonitorLoop()
        startBatchUploadLoop()
        LogStore.info(TAG, "SwarmLteGateway started (Elastic Gateway & MC Tunnel active)")
    }

    fun stop() {
        isRunning = false
        gatewayJob?.cancel()
        batchUploadJob?.cancel()
        proxiedDrones.clear()
        // A stopped gateway proxies nothing and no longer counts as one; start() elects it again
        hasActiveLte = false
        AgentState.swarmLteActive = false
        dijkstraRouter?.isGateway = false
        LogStore.info(TAG, "SwarmLteGateway stopped")
    }

    private fun startBatchUploadLoop() {
        batchUploadJob = scope.launch(Dispatchers.IO) {
            // collectLatest cancels an upload still in flight when a newer batch arrives. If
            // telemetryBatcher is null here, the job ends at once and never collects, even if the
            // batcher is assigned later.
            telemetryBatcher?.batches?.collectLatest { batchBytes ->
                if (!hasActiveLte || !isRunning) return@collectLatest
                
                try {
                    // An empty URL skips the upload without logging anything.
                    val url = AgentConfig.getString("server.convex_url")
                    if (url.isNotEmpty()) {
                        // NO_WRAP keeps the encoded batch on one line with no line breaks.
                        val base64Payload = android.util.Base64.encodeToString(batchBytes, android.util.Base64.NO_WRAP)
                        val convex = ConvexClient(url)
                        convex.pushRelayedStatus(
                            relayedDeviceId = AgentIdentity.deviceId,
                            statusObj = buildJsonObject {
                                put("swarm_batch_base64", base64Payload)
                                put("byte_length", batchBytes.size)
                                put("timestamp", System.currentTimeMillis())
                            }
                        )
                    }
                } catch (t: Throwable) {
                    LogStore.warn(TAG, "Failed to upload swarm telemetry batch: ${t.message}")
                }
            }
        }
    }

    /**
     * Relay a downlink MAVLink command from Mission Control (Cloud) to target node.
     */
    fun relayDownlinkCommand(targetDeviceId: String, commandPayload: String) {
        // Only a command for this device is Base64-decoded; for any other target the payload
        // string travels unchanged inside the envelope.
        if (targetDeviceId == AgentIdentity.deviceId) {
            // Target is self -> write to FC
            runCatching {
                val bytes = android.util.Base64.decode(commandPayload, android.util.Base64.NO_WRAP)
                // Writing from a separate coroutine keeps the caller from waiting on the flight
                // controller; runCatching covers only the decode, not this write.
                scope.launch {
                    router.toFc(bytes)
                }
            }.onFailure { LogStore.warn(TAG, "Dropped MC downlink command: payload is not Base64 (${it.message})") }
        } else {
            // Route across swarm mesh
            val env = SwarmMeshRouter.MeshEnvelope(
                src = AgentIdentity.deviceId,
                dest = targetDeviceId,
                seq = System.currentTimeMillis(),
                ttl = 5,
                type = "cmd",
                payload = commandPayload
            )
            // The envelope carries seq set to the current time in milliseconds and a ttl of 5.
            mesh.routeEnvelope(env)
            LogStore.info(TAG, "Relayed MC downlink command to $targetDeviceId across mesh")
        }
    }

    /**
     * Relay a remote Video Focus pull from Mission Control to target node.
     */
    fun relayVideoFocus(targetDeviceId: String, durationMs: Long = 10000) {
        if (targetDeviceId == AgentIdentity.deviceId) {
            // If the mesh has no link governor, the grant is silently skipped.
            mesh.linkGovernor?.grantVideoFocus(targetDeviceId, durationMs)
        } else {
            val env = SwarmMeshRouter.MeshEnvelope(
                src = AgentIdentity.deviceId,
                dest = targetDeviceId,
                seq = System.currentTimeMillis(),
                ttl = 5,
                type = "video_pull_req",
                payload = durationMs.toString()
            )
            mesh.routeEnvelope(env)
            // Integer division rounds down, so 10000 ms logs as 10s and 1500 ms logs as 1s.
            LogStore.info(TAG, "Relayed MC video focus grant for $targetDeviceId (${durationMs/1000}s)")
        }
    }

    /**
     * Proxy relayed telemetry payload from swarm onto 4G uplink to Convex cloud.
     */
    fun proxyRelayedTelemetry(originDeviceId: String, payload: String) {
        // Without LTE the payload is dropped and the drone is not recorded.
        if (!hasActiveLte) return
        // The timestamp is stored before the upload, so a drone counts as proxied even if its
        // upload fails.
        proxiedDrones[originDeviceId] = System.currentTimeMillis()

        scope.launch(Dispatchers.IO) {
            try {
                val url = AgentConfig.getString("server.convex_url")
                if (url.isNotEmpty()) {
                    val convex = ConvexClient(url)
                    // Non-JSON payloads are wrapped under "raw"
                    val statusObj = runCatching {
                        // Malformed JSON throws and is caught, while valid JSON that is not an
                        // object, such as "[1,2]", casts to null; both end up as
                        // {"raw":"[1,2]"}-style wrappers.
                        kotlinx.serialization.json.Json.parseToJsonElement(payload) as? JsonObject
                    }.getOrNull() ?: buildJsonObject { put("raw", payload) }
                    
                    convex.pushRelayedStatus(originDeviceId, statusObj)
                }
            } catch (t: Throwable) {
                LogStore.warn(TAG, "Failed to proxy telemetry for '$originDeviceId': ${t.message}")
            }
        }
    }

    private fun startLteMonitorLoop() {
        gatewayJob = scope.launch(Dispatchers.Default) {
            // The loop ends either on coroutine cancellation or once stop() clears isRunning.
            while (isActive && isRunning) {
                val activeCellular = checkCellularConnectivity()
                // Work happens only on a change of state; repeated polls with the same result just
                // prune and wait.
                if (activeCellular != hasActiveLte) {
                    hasActiveLte = activeCellular
                    AgentState.swarmLteActive = hasActiveLte
                    dijkstraRouter?.isGateway = hasActiveLte
                    // A node that is not a gateway advertises zero uplink capacity to the router.
                    dijkstraRouter?.gatewayUplinkKbps = if (hasActiveLte) estimatedUplinkKbps else 0
                    // Routes are recomputed only after both gateway fields are updated, so they
                    // reflect the new state.
                    dijkstraRouter?.recomputeRoutes()

                    if (activeCellular) {
                        LogStore.info(TAG, "Active Cellular 4G/5G interface detected! Acting as Swarm Gateway Proxy.")
                        // Announce this node as a gateway together with its uplink capacity
                        mesh.send(
                            type = "gateway_announce",
                            payload = """{"gateway_id":"${AgentIdentity.deviceId}","has_lte":true,"uplink_kbps":$estimatedUplinkKbps}"""
                        )
                    } else {
                        LogStore.info(TAG, "Cellular LTE interface disconnected. Transitioning to relay client mode.")
                    }
                }
                
                // Drop proxied drones not seen for over a minute
                val now = System.currentTimeMillis()
                // The test is strictly greater than: an entry stamped at 0 survives at now = 60000
                // and is removed at 60001.
                proxiedDrones.entries.removeAll { now - it.value > 60000 }
                
                // With this interval, a change in connectivity is noticed about 3 seconds after it
                // happens, at most.
                delay(3000)
            }
        }
    }

    private fun checkCellularConnectivity(): Boolean {
        // A missing service, no active network or no capabilities each count as having no LTE.
        val cm = connectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val actNet = cm.getNetworkCapabilities(network) ?: return false
        
        // Only the active network is inspected, so a device on Wi-Fi reports false even if it also
        // has a cellular link.
        return actNet.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
               actNet.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Counts drones proxied within roughly the last minute, since pruning runs only every 3
     * seconds.
     */
    fun getProxiedDroneCount(): Int = proxiedDrones.size

    companion object {
        private const val TAG = "swarm-lte"
    }
}
