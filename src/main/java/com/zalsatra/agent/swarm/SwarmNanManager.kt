package com.zalsatra.agent.swarm

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class SwarmNanManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val security: SwarmSecurityManager,
    private val mesh: SwarmMeshRouter
) {
    @Serializable
    data class NanPayload(
        val org: String,
        val id: String,
        val name: String,
        val type: String,
        val payload: String = "",
        val timestamp: Long = System.currentTimeMillis()
    )

    private val json = Json { ignoreUnknownKeys = true }
    private val wifiAwareManager = context.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private var awareSession: WifiAwareSession? = null
    private var publishSession: PublishDiscoverySession? = null
    private var subscribeSession: SubscribeDiscoverySession? = null

    private val peerHandles = ConcurrentHashMap<PeerHandle, String>() // PeerHandle -> DeviceId
    private val deviceToPeerHandle = ConcurrentHashMap<String, PeerHandle>() // DeviceId -> PeerHandle
    private val subscribedPeers = ConcurrentHashMap.newKeySet<PeerHandle>() // Handles from the subscribe session
    private val messageIdGen = AtomicInteger(1)

    private var nanJob: Job? = null

    @Volatile
    var isNanAvailable: Boolean = false
        private set
    @Volatile
    var isRunning: Boolean = false
        private set

    fun start() {
        if (isRunning) return
        if (wifiAwareManager == null) return

        // Check hardware feature availability
        if (!context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_WIFI_AWARE)) {
            LogStore.warn("swarm-nan", "Wi-Fi Aware (NAN) hardware feature not supported on this device.")
            AgentState.swarmPeersSummary = "Wi-Fi Aware (NAN) not supported by hardware"
            return
        }

        isRunning = true

        // Try to attach the session
        attachAwareSession()

        // Background heartbeat / beacon loop
        startNanHeartbeatLoop()

        LogStore.info("swarm-nan", "SwarmNanManager started (Wi-Fi Aware NAN active)")
    }

    fun stop() {
        isRunning = false
        nanJob?.cancel()
        try {
            publishSession?.close()
        } catch (_: Throwable) {}
        try {
            subscribeSession?.close()
        } catch (_: Throwable) {}
        try {
            awareSession?.close()
        } catch (_: Throwable) {}

        publishSession = null
        subscribeSession = null
        awareSession = null
        peerHandles.clear()
        deviceToPeerHandle.clear()
        subscribedPeers.clear()
        isNanAvailable = false
        LogStore.info("swarm-nan", "SwarmNanManager stopped")
    }

    private fun attachAwareSession() {
        try {
            wifiAwareManager?.attach(object : AttachCallback() {
                override fun onAttached(session: WifiAwareSession) {
                    awareSession = session
                    isNanAvailable = true
                    LogStore.info("swarm-nan", "Wi-Fi Aware Session attached successfully!")

                    // Start publishing and subscribing
                    startPublishing(session)
                    startSubscribing(session)
                }

                override fun onAttachFailed() {
                    isNanAvailable = false
                    LogStore.warn("swarm-nan", "Wi-Fi Aware Session attach failed.")
                }
            }, android.os.Handler(android.os.Looper.getMainLooper()))
        } catch (t: Throwable) {
            LogStore.warn("swarm-nan", "Wi-Fi Aware attach error: ${t.message}")
        }
    }

    private fun startPublishing(session: WifiAwareSession) {
        try {
            val serviceInfo = "${security.getOrgHash().take(12)}:${AgentIdentity.deviceId}"
            val config = PublishConfig.Builder()
                .setServiceName(NAN_SERVICE_NAME)
                .setServiceSpecificInfo(serviceInfo.toByteArray(Charsets.UTF_8))
                .setRangingEnabled(true) // Enables Wi-Fi RTT distance measurements
                .build()

            session.publish(config, object : DiscoverySessionCallback() {
                override fun onPublishStarted(session: PublishDiscoverySession) {
                    publishSession = session
                    LogStore.info("swarm-nan", "NAN Publish Service active (_zalsatra_swarm_nan)")
                }

                override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
                    handleIncomingMessage(peerHandle, message)
                }

                override fun onMessageSendSucceeded(messageId: Int) {}

                override fun onMessageSendFailed(messageId: Int) {
                    LogStore.warn("swarm-nan", "NAN message send failed (msgId=$messageId)")
                }
            }, null)
        } catch (t: Throwable) {
            LogStore.warn("swarm-nan", "Failed to start NAN publish: ${t.message}")
        }
    }

    private fun startSubscribing(session: WifiAwareSession) {
        try {
            val serviceInfo = "${security.getOrgHash().take(12)}:${AgentIdentity.deviceId}"
            val config = SubscribeConfig.Builder()
                .setServiceName(NAN_SERVICE_NAME)
                .setServiceSpecificInfo(serviceInfo.toByteArray(Charsets.UTF_8))
                // A geofence of any distance, so ranging publishers are reported with their distance
                .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setMinDistanceMm(0) }
                .build()

            session.subscribe(config, object : DiscoverySessionCallback() {
                override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
                    subscribeSession = session
                    LogStore.info("swarm-nan", "NAN Subscribe Service active (listening for peers)")
                }

                override fun onServiceDiscovered(
                    peerHandle: PeerHandle,
                    serviceSpecificInfo: ByteArray?,
                    matchFilter: MutableList<ByteArray>?
                ) {
                    val infoStr = serviceSpecificInfo?.toString(Charsets.UTF_8) ?: ""
                    LogStore.info("swarm-nan", "Discovered NAN peer! Info: $infoStr")

                    val parts = infoStr.split(":")
                    val peerOrg = parts.getOrNull(0) ?: ""
                    val peerDeviceId = parts.getOrNull(1) ?: "drone-${peerHandle.hashCode().toString().takeLast(4)}"

                    if (peerOrg.isEmpty() || peerOrg == security.getOrgHash().take(12)) {
                        peerHandles[peerHandle] = peerDeviceId
                        deviceToPeerHandle[peerDeviceId] = peerHandle
                        subscribedPeers += peerHandle
                        mesh.updateNeighbor(peerDeviceId, "nan://$peerDeviceId", 1.0)
                        AgentState.swarmPeersCount = peerHandles.size

                        // Send immediate beacon message
                        sendBeacon(peerHandle)
                    }
                }

                override fun onServiceDiscoveredWithinRange(
                    peerHandle: PeerHandle,
                    serviceSpecificInfo: ByteArray?,
                    matchFilter: MutableList<ByteArray>?,
                    distanceMm: Int
                ) {
                    val distanceMeters = distanceMm / 1000.0
                    val peerDeviceId = peerHandles[peerHandle] ?: "drone-${peerHandle.hashCode().toString().takeLast(4)}"
                    LogStore.info("swarm-nan", "RTT Ranging: Peer $peerDeviceId is ${"%.2f".format(distanceMeters)}m away")
                    
                    mesh.updateNeighbor(peerDeviceId, "nan://$peerDeviceId", distanceMeters)
                }

                override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
                    handleIncomingMessage(peerHandle, message)
                }
            }, null)
        } catch (t: Throwable) {
            LogStore.warn("swarm-nan", "Failed to start NAN subscribe: ${t.message}")
        }
    }

    private fun handleIncomingMessage(peerHandle: PeerHandle, message: ByteArray) {
        try {
            val msgStr = String(message, Charsets.UTF_8)
            val payload = json.decodeFromString(NanPayload.serializer(), msgStr)

            // Verify organization
            if (payload.org != security.getOrgHash().take(12)) {
                LogStore.warn("swarm-nan", "Rejected NAN message from invalid org: ${payload.org}")
                return
            }

            val peerDeviceId = payload.id
            peerHandles[peerHandle] = peerDeviceId
            deviceToPeerHandle[peerDeviceId] = peerHandle
            mesh.updateNeighbor(peerDeviceId, "nan://$peerDeviceId", 1.0)
            AgentState.swarmPeersCount = peerHandles.size

            // Route everything except beacons and heartbeats through the mesh
            if (payload.type != "beacon" && payload.type != "heartbeat") {
                val envelope = try {
                    json.decodeFromString(SwarmMeshRouter.MeshEnvelope.serializer(), payload.payload)
                } catch (_: Throwable) {
                    // Payload is not a mesh envelope; wrap it directly
                    SwarmMeshRouter.MeshEnvelope(
                        src = payload.id,
                        dest = "swarm_all",
                        seq = payload.timestamp,
                        ttl = 5,
                        type = payload.type,
                        payload = payload.payload
                    )
                }
                mesh.routeEnvelope(envelope)
            }
        } catch (t: Throwable) {
            LogStore.warn("swarm-nan", "Failed to parse NAN message: ${t.message}")
        }
    }

    private fun sendBeacon(peerHandle: PeerHandle) {
        val beacon = NanPayload(
            org = security.getOrgHash().take(12),
            id = AgentIdentity.deviceId,
            name = Build.MODEL,
            type = "beacon"
        )
        sendMessage(peerHandle, beacon)
    }

    fun sendMessage(peerHandle: PeerHandle, payload: NanPayload) {
        try {
            val data = json.encodeToString(NanPayload.serializer(), payload).toByteArray(Charsets.UTF_8)
            val msgId = messageIdGen.incrementAndGet()
            
            // Send via the session the peer handle belongs to (subscribe for discovered publishers)
            if (publishSession != null && peerHandle !in subscribedPeers) {
                publishSession?.sendMessage(peerHandle, msgId, data)
            } else if (subscribeSession != null) {
                subscribeSession?.sendMessage(peerHandle, msgId, data)
            }
        } catch (_: Throwable) {}
    }

    fun broadcastToSwarm(type: String, payloadData: String) {
        val payload = NanPayload(
            org = security.getOrgHash().take(12),
            id = AgentIdentity.deviceId,
            name = Build.MODEL,
            type = type,
            payload = payloadData
        )
        peerHandles.keys.forEach { handle ->
            sendMessage(handle, payload)
        }
    }

    fun broadcastNanMessage(type: String, payloadData: String) {
        broadcastToSwarm(type, payloadData)
    }

    private fun startNanHeartbeatLoop() {
        nanJob = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                if (isNanAvailable && (publishSession != null || subscribeSession != null)) {
                    val summaries = mutableListOf<String>()
                    peerHandles.forEach { (handle, devId) ->
                        summaries.add(" └─ $devId (Wi-Fi Aware NAN): CONNECTED")
                        // Periodic heartbeat ping
                        val beacon = NanPayload(
                            org = security.getOrgHash().take(12),
                            id = AgentIdentity.deviceId,
                            name = Build.MODEL,
                            type = "heartbeat"
                        )
                        sendMessage(handle, beacon)
                    }
                    if (summaries.isNotEmpty()) {
                        AgentState.swarmPeersCount = summaries.size
                        AgentState.swarmPeersSummary = summaries.joinToString("\n")
                    } else if (AgentState.swarmPeersCount == 0) {
                        // Mesh peers found over other bearers stay on the dashboard
                        AgentState.swarmPeersSummary = "Wi-Fi Aware Active — Scanning for NAN peers..."
                    }
                }
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    companion object {
        const val NAN_SERVICE_NAME = "zalsatra_swarm_nan"
        private const val HEARTBEAT_INTERVAL_MS = 3000L
    }
}
