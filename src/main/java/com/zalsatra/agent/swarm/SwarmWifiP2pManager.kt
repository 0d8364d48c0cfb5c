package com.zalsatra.agent.swarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.MacAddress
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Looper
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Wi-Fi Direct mesh engine.
 *
 * Creates a deterministic group, advertises itself over DNS-SD and resolves
 * split-brain situations between two group owners of the same organisation.
 */
@Suppress("DEPRECATION")
class SwarmWifiP2pManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val security: SwarmSecurityManager,
    private val mesh: SwarmMeshRouter
) : WifiP2pManager.PeerListListener,
    WifiP2pManager.ConnectionInfoListener,
    WifiP2pManager.GroupInfoListener {

    /**
     * This is null when the service is unavailable, in which case start() does nothing.
     */
    private val p2pManager: WifiP2pManager? =
        context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    
    /**
     * When this is null, no Wi-Fi lock is taken and 5 GHz is reported as unsupported.
     */
    private val wifiManager: WifiManager? =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    /** Captured at construction time. */
    private val has5GhzWifi: Boolean =
        runCatching { wifiManager?.is5GHzBandSupported ?: false }.getOrDefault(false)

    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    private var p2pJob: Job? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * These fields are written from main-thread callbacks and read by the Default-dispatcher scan
     * loop.
     */
    @Volatile var isRunning = false; private set
    @Volatile var groupOwnerIp: String? = null; private set
    @Volatile private var isConnected = false
    @Volatile private var isStaBridgeConnected = false
    /** Tracks if we already sent a connect() request — prevents re-entrant loop */
    @Volatile private var connectAttempted = false
    /** Tracks how many edge drones are connected to current Group Owner (supports up to 4) */
    @Volatile var activeClientsCount = 0; private set
    /** Indicates if we are currently broadcasting as the Leader / AP gateway (Group Owner) */
    @Volatile var isGroupOwner = false; private set
    
    @Volatile private var consecutiveErrors = 0
    /** Group SSID of each peer, rebuilt from its DNS-SD record (device address -> SSID) */
    private val peerGroupSsids = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** True if device supports Wi-Fi Aware */
    val hasWifiAware: Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)

    /**
     * 2-byte hex hash derived from the agent's device id.
     * Used by split-brain resolution: lowest hash wins GO role.
     */
    val deviceShortHash: String = (AgentIdentity.deviceId.hashCode() and 0xFFFF).toString(16).padStart(4, '0')
    
    /** 
     * SSID is deterministic based on orgHash and the device hash.
     */
    val deterministicSsid: String = "DIRECT-ZALSATRA-${security.getOrgHash()}-${deviceShortHash}"

    companion object {
        private const val SCAN_INTERVAL_MS = 4_000L
        /**
         * With a 4 s base interval, 6 cycles is about 24 s.
         */
        private const val DNS_SD_REFRESH_CYCLES = 6  // service discovery every ~24s
        /**
         * This value is published in the DNS-SD record as "capacity".
         */
        const val MAX_P2P_CLIENTS = 4
    }

    fun start() {
        if (isRunning) return
        if (p2pManager == null) return

        isRunning = true
        // Any setup exception is logged rather than thrown.
        runCatching {
            // Acquire a high-performance Wi-Fi Lock to prevent power saving interference
            @Suppress("DEPRECATION")
            wifiLock = wifiManager?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zalsatra:p2p_mesh")
            // The lock is held until stop() releases it.
            wifiLock?.acquire()

            // Callbacks are delivered on the main looper while the scan loop runs on
            // Dispatchers.Default. That is why the state flags are @Volatile.
            channel = p2pManager?.initialize(context, Looper.getMainLooper(), null)
            registerP2pReceiver()
            registerLocalService()
            setupServiceDiscoveryListeners()

            // ── SWARM LEADER INITIALIZATION ──
            // Without Wi-Fi Aware, we try to become the Leader / Group Owner ourselves.
            if (!hasWifiAware) {
                createDeterministicGroup()
            }

            startScanLoop()
            LogStore.info("swarm-p2p", "SwarmWifiP2pManager started [SSID: $deterministicSsid, isAwareCapable=$hasWifiAware]")
        }.onFailure { t ->
            LogStore.warn("swarm-p2p", "Wi-Fi Direct initialization deferred: ${t.message}")
        }
    }

    fun stop() {
        // This is cleared before cancelling, so the loop also exits at its next check.
        isRunning = false
        p2pJob?.cancel()
        // Each teardown step is wrapped on its own so one failure does not skip the rest.
        runCatching { wifiLock?.release(); wifiLock = null }
        runCatching { receiver?.let { context.unregisterReceiver(it) } }
        runCatching { p2pManager?.removeGroup(channel, null) }
        runCatching { p2pManager?.clearLocalServices(channel, null) }
        runCatching { p2pManager?.clearServiceRequests(channel, null) }
        LogStore.info("swarm-p2p", "SwarmWifiP2pManager stopped")
    }
    
    // ── LEADER GROUP ─────────────────────────────────────────────────────────

    /**
     * API 29+ allows us to create a P2P group deterministically with a specific 
     * SSID and password instead of a random "DIRECT-xy" SSID.
     * 
     * On 5GHz-capable devices the 5GHz band is requested.
     */
    private fun createDeterministicGroup() {
        val ch = channel ?: return
        
        // The WifiP2pConfig.Builder with network name, passphrase and band requires API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Target 5GHz (2) when supported, otherwise 2.4GHz (1)
            val targetBand = if (has5GhzWifi) WifiP2pConfig.GROUP_OWNER_BAND_5GHZ else WifiP2pConfig.GROUP_OWNER_BAND_2GHZ
            
            val groupConfig = WifiP2pConfig.Builder()
                .setNetworkName(deterministicSsid)
                .setPassphrase(security.computeP2pPassphrase())
                .setGroupOperatingBand(targetBand) 
                .build()
            
            p2pManager?.createGroup(ch, groupConfig, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    // Group-owner state is set only after the framework confirms the group.
                    isGroupOwner = true
                    registerLocalService()
                    LogStore.info("swarm-p2p", "✅ Deterministic 5GHz Group Owner ACTIVE ($deterministicSsid)")
                }
                override fun onFailure(reason: Int) {
                    LogStore.warn("swarm-p2p", "Deterministic group creation failed: ${reasonStr(reason)}")
                }
            })
        } else {
            // Legacy API
            p2pManager?.createGroup(ch, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    isGroupOwner = true
                    registerLocalService()
                    LogStore.info("swarm-p2p", "✅ Legacy Group Owner ACTIVE ($deterministicSsid)")
                }
                override fun onFailure(reason: Int) {
                    LogStore.warn("swarm-p2p", "Legacy group creation failed: ${reasonStr(reason)}")
                }
            })
        }
    }

    // ── DNS-SD SERVICE ADVERTISEMENT & DISCOVERY ──────────────────────────────

    private fun registerLocalService() {
        runCatching {
            // The role is read when this runs. In start() this runs before
            // createDeterministicGroup(), so the first record says "candidate". It is registered
            // again, replacing the old record, once our group exists and when the client count changes.
            val role = when {
                isGroupOwner -> "go"
                isConnected  -> "client"
                else         -> "candidate"
            }
            
            // Expose client capacity and status so peers can skip full groups
            val status = if (isGroupOwner && activeClientsCount >= MAX_P2P_CLIENTS) "full" else "available"

            val record = mapOf(
                "org"          to security.getOrgHash().take(12),
                "id"           to AgentIdentity.deviceId.takeLast(8),
                "hash"         to deviceShortHash,
                "band"         to if (has5GhzWifi) "5g" else "24g",
                "role"         to role,
                "clients"      to activeClientsCount.toString(),
                "capacity"     to MAX_P2P_CLIENTS.toString(),
                "status"       to status
            )

            val serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(
                "_zalsatra_swarm", "_presence._tcp", record
            )

            p2pManager?.clearLocalServices(channel, null)
            p2pManager?.addLocalService(channel, serviceInfo, object : WifiP2pManager.ActionListener {
                override fun onSuccess() = LogStore.info(
                    "swarm-p2p",
                    "DNS-SD registered (_zalsatra_swarm, role=$role, hash=$deviceShortHash, clients=$activeClientsCount/${MAX_P2P_CLIENTS})"
                )
                override fun onFailure(reason: Int) {}
            })
        }
    }

    private fun setupServiceDiscoveryListeners() {
        runCatching {
            p2pManager?.setDnsSdResponseListeners(channel,
                { instanceName, _, srcDevice ->
                    if (instanceName.contains("_zalsatra_swarm")) {
                        // The first listener reacts to the instance name and device name alone,
                        // without checking the org. It still honours the same idle guard.
                        if (srcDevice.deviceName.contains("ZALSATRA", ignoreCase = true) && !isConnected && !connectAttempted && !isGroupOwner) {
                            attemptConnect(srcDevice, forceConnect = true)
                        }
                    }
                },
                { _, record, srcDevice ->
                    val peerOrg = record["org"]
                    // Peers publish only the first 12 characters of their org hash, so each
                    // candidate is cut the same way before comparing.
                    val knownOrg = security.getOrgHashCandidates().map { it.take(12) }
                    
                    if (peerOrg != null && knownOrg.contains(peerOrg)) {
                        val peerRole = record["role"] ?: "candidate"
                        // A missing status counts as "available" and missing or non-numeric
                        // clients count as 0, so records without these keys are still joinable.
                        val peerStatus = record["status"] ?: "available"
                        val peerClients = record["clients"]?.toIntOrNull() ?: 0
                        val peerHash = record["hash"] ?: ""
                        if (peerHash.isNotEmpty()) peerGroupSsids[srcDevice.deviceAddress] = "DIRECT-ZALSATRA-$peerOrg-$peerHash"
                        
                        // When both sides are GOs, only the split-brain check runs. We return so
                        // the join logic below is skipped.
                        if (peerRole == "go" && isGroupOwner) {
                            // SPLIT-BRAIN: Both are GOs — check for merge
                            evaluateSplitBrainConvergence(srcDevice, peerClients, peerHash)
                            return@setDnsSdResponseListeners 
                        }
                        
                        // We join only when idle: not connected, no attempt pending, and not
                        // hosting a group.
                        if (peerRole == "go" && !isConnected && !connectAttempted && !isGroupOwner) {
                            if (peerStatus != "full") {
                                // Only join GOs that still have free slots.
                                LogStore.info("swarm-p2p", "Connecting to discovered GO ${srcDevice.deviceName} (clients: $peerClients/${MAX_P2P_CLIENTS})...")
                                attemptConnect(srcDevice, forceConnect = true)
                            }
                        }
                    }
                }
            )
        }
    }

    // ── SPLIT-BRAIN & MULTI-CLUSTER CONVERGENCE ──────────────────────────────

    private fun evaluateSplitBrainConvergence(peerGoDevice: WifiP2pDevice, peerClientsCount: Int, peerHash: String) {
        // Two GOs merge only if their combined clients stay below MAX_P2P_CLIENTS.
        if (activeClientsCount + peerClientsCount >= MAX_P2P_CLIENTS) {
            // Combined clusters would be full — do NOT merge, preserve both GOs.
            LogStore.info("swarm-p2p", "Multi-cluster preserved (Our clients: $activeClientsCount, Peer clients: $peerClientsCount)")
            return
        }
        
        // Both have free slots. Resolve by Hash (Lowest hash wins GO role)
        // Note: deviceShortHash is a hex string hashed via hashCode() — parse as hex, NOT regularly.
        val myHashInt = deviceShortHash.toIntOrNull(radix = 16) ?: 0
        val peerHashInt = peerHash.toIntOrNull(radix = 16) ?: 0
        
        // With equal client counts the side whose hash parses lower yields. Example: both GOs have
        // 1 client, ours "1a2b" and the peer's "3c4d", so we yield. Fewer clients always yields,
        // whatever the hashes.
        val shouldWeYield = (activeClientsCount < peerClientsCount) ||
                            (activeClientsCount <= peerClientsCount && myHashInt < peerHashInt)

        if (shouldWeYield && !connectAttempted) {
            LogStore.info("swarm-p2p", "⚡ Split-Brain Resolution: Yielding GO role to ${peerGoDevice.deviceName} (Hash $deviceShortHash < $peerHash). Merging...")
            // Block other connect attempts while we're tearing down
            connectAttempted = true
            p2pManager?.removeGroup(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    isGroupOwner = false
                    isConnected = false
                    groupOwnerIp = null
                    // Now connect as an EDGE PEER to the stronger cluster right away
                    connectAttempted = false
                    attemptConnect(peerGoDevice, forceConnect = true)
                }
                override fun onFailure(reason: Int) {
                    connectAttempted = false  // allow retry
                }
            })
        }
    }

    // ── SCAN LOOP ─────────────────────────────────────────────────────────────

    private fun startScanLoop() {
        p2pJob = scope.launch(Dispatchers.Default) {
            // Initial delay after P2P initialization
            delay(1500L) 
            
            var scanCycle = 0
            // The loop ends either when the job is cancelled or when stop() clears isRunning.
            while (isActive && isRunning) {
                // A failure in one cycle is swallowed, so the loop keeps running.
                runCatching {
                    scanCycle++
                    // A group owner keeps discovering, so other group owners are seen (split-brain)
                    if (!isConnected || isGroupOwner) {
                        p2pManager?.discoverPeers(channel, object : WifiP2pManager.ActionListener {
                            // Peers are requested only after discovery starts. Results arrive in
                            // onPeersAvailable().
                            override fun onSuccess() { p2pManager?.requestPeers(channel, this@SwarmWifiP2pManager) }
                            override fun onFailure(reason: Int) {}
                        })

                        // The remainder is 1 on cycles 1, 7, 13 and so on, so service discovery
                        // starts on the first pass. After that it repeats about every 24–30 s,
                        // given the 4–5 s sleep.
                        if (scanCycle % DNS_SD_REFRESH_CYCLES == 1) kickServiceDiscovery()
                    }
                    if (isConnected) {
                        // Refresh connection + group info to track dynamic bridge state and client counts
                        p2pManager?.requestGroupInfo(channel, this@SwarmWifiP2pManager)
                        p2pManager?.requestConnectionInfo(channel, this@SwarmWifiP2pManager)
                    }
                }
                // Multi-Client Randomized Jitter (Sleep between 4s and 5s to stagger boot cycles)
                val jitterMs = 4000L + Random.nextLong(0, 1000)
                delay(jitterMs)
            }
        }
    }

    private fun kickServiceDiscovery() {
        runCatching {
            // Old requests are cleared before a new one is added so they do not pile up. Each step
            // runs only after the previous one succeeds.
            p2pManager?.clearServiceRequests(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    val request = WifiP2pDnsSdServiceRequest.newInstance()
                    p2pManager?.addServiceRequest(channel, request, object : WifiP2pManager.ActionListener {
                        override fun onSuccess() { p2pManager?.discoverServices(channel, null) }
                        override fun onFailure(reason: Int) {}
                    })
                }
                override fun onFailure(reason: Int) {}
            })
        }
    }

    // ── CONNECTION MANAGEMENT ─────────────────────────────────────────────────

    /**
     * Only connects to peers whose device name contains "ZALSATRA" or "DIRECT".
     */
    private fun attemptConnect(device: WifiP2pDevice, forceConnect: Boolean = false) {
        if (isConnected || connectAttempted) return

        val isZalsatraCandidate = device.deviceName.contains("ZALSATRA", ignoreCase = true) ||
                                  device.deviceName.contains("DIRECT", ignoreCase = true)

        if (isZalsatraCandidate) {
            // This is set before connect() so that callbacks racing on the main looper cannot
            // issue a second request. It is cleared after a 6 s delay on failure, by
            // onConnectionInfoAvailable(), or by a disconnect broadcast.
            connectAttempted = true
            LogStore.info("swarm-p2p", "Connecting to SoftAP ${device.deviceName} (${device.deviceAddress})...")
            // The group's SSID is known only from the peer's DNS-SD record; without it, negotiate as before API 29
            val groupSsid = peerGroupSsids[device.deviceAddress]
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && groupSsid != null) {
                // The passphrase comes from the same security call used by
                // createDeterministicGroup(), so both ends derive it identically.
                val config = WifiP2pConfig.Builder()
                    .setDeviceAddress(MacAddress.fromString(device.deviceAddress))
                    .setNetworkName(groupSsid)
                    .setPassphrase(security.computeP2pPassphrase())
                    .setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_AUTO)
                    .build()

                p2pManager?.connect(channel, config, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() { LogStore.info("swarm-p2p", "connect() SUCCESS to ${device.deviceName}") }
                    override fun onFailure(reason: Int) {
                        LogStore.warn("swarm-p2p", "connect() FAILED to ${device.deviceName}: ${reasonStr(reason)}")
                        // The 6 s delay before clearing the flag spaces out retries to the same or
                        // other peers.
                        scope.launch { delay(6000L); connectAttempted = false }
                    }
                })
            } else {
                val config = WifiP2pConfig().apply {
                    deviceAddress = device.deviceAddress
                    wps.setup = WpsInfo.PBC
                    // 0 is the lowest group-owner intent, so the peer is asked to stay GO.
                    groupOwnerIntent = 0 // Prefer the CLIENT role
                }
                p2pManager?.connect(channel, config, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() { LogStore.info("swarm-p2p", "Legacy connect() SUCCESS to ${device.deviceName}") }
                    override fun onFailure(reason: Int) {
                        LogStore.warn("swarm-p2p", "Legacy connect() FAILED to ${device.deviceName}: ${reasonStr(reason)}")
                        scope.launch { delay(6000L); connectAttempted = false }
                    }
                })
            }
        }
    }

    override fun onPeersAvailable(peers: WifiP2pDeviceList?) {
        // Only idle devices that do not host a group pick a peer here. The first AVAILABLE device
        // whose name contains ZALSATRA is chosen.
        if (isConnected || isGroupOwner) return
        val target = peers?.deviceList?.find {
            it.deviceName.contains("ZALSATRA", ignoreCase = true) &&
            it.status == WifiP2pDevice.AVAILABLE
        }
        if (target != null) attemptConnect(target)
    }

    override fun onConnectionInfoAvailable(info: WifiP2pInfo?) {
        if (info == null) return
        // A "not formed" report resets state only if we were connected. Otherwise the repeated
        // polling would recreate the group each time.
        if (!info.groupFormed) {
            if (isConnected) {
                isConnected = false
                isGroupOwner = false
                groupOwnerIp = null
                connectAttempted = false
                LogStore.info("swarm-p2p", "Group dissolved -> Re-establishing bridge...")
                // If we were a client and now disconnected, re-create our OWN group again
                if (!hasWifiAware) createDeterministicGroup()
            }
            return
        }

        isGroupOwner = info.isGroupOwner
        isConnected = true
        connectAttempted = false
        val goIp = info.groupOwnerAddress?.hostAddress

        // requestConnectionInfo() runs every scan cycle while connected, so the neighbor and
        // summary are updated only when the GO address changes.
        if (goIp != null && groupOwnerIp != goIp) {
            groupOwnerIp = goIp
            LogStore.info("swarm-p2p", "*** P2P CONNECTED! GO=$goIp isGO=$isGroupOwner ***")
            // Register the group owner with the mesh router
            if (!isGroupOwner) {
                mesh.updateNeighbor("p2p-go-leader", goIp, 1.0)
                AgentState.swarmPeersCount = 1
                AgentState.swarmPeersSummary = " └─ p2p-go-leader ($goIp): BRIDGE ACTIVE"
            }
        }
    }

    override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
        if (group == null) return
        val clients = group.clientList
        
        if (isGroupOwner) {
            val previousCount = activeClientsCount
            activeClientsCount = clients.size
            AgentState.swarmPeersCount = clients.size
            // The record carries "clients" and "status", so the service is re-advertised only when
            // the count actually changes.
            if (previousCount != activeClientsCount) registerLocalService()
            
            if (clients.isNotEmpty()) {
                // Populate Mesh Router when we host the bridge
                val summaryList = clients.map { c ->
                    val devId = "drone-${c.deviceName.takeLast(6)}"
                    mesh.updateNeighbor(devId, c.deviceAddress, 1.5)
                    " └─ $devId (${c.deviceAddress}): P2P EDGE CLIENT"
                }
                AgentState.swarmPeersSummary = summaryList.joinToString("\n")
            } else {
                AgentState.swarmPeersSummary = "Deterministic AP ($deterministicSsid) - Awaiting clients..."
            }
        }
    }

    /**
     * Codes without a case here are logged by number.
     */
    private fun reasonStr(reason: Int): String = when (reason) {
        WifiP2pManager.P2P_UNSUPPORTED -> "P2P_UNSUPPORTED"
        WifiP2pManager.BUSY -> "BUSY"
        WifiP2pManager.ERROR -> "ERROR"
        else -> "CODE($reason)"
    }

    private fun registerP2pReceiver() {
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                when (intent?.action) {
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                        p2pManager?.requestPeers(channel, this@SwarmWifiP2pManager)
                    }
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                        val netInfo = intent.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
                        if (netInfo?.isConnected == true) {
                            p2pManager?.requestConnectionInfo(channel, this@SwarmWifiP2pManager)
                            p2pManager?.requestGroupInfo(channel, this@SwarmWifiP2pManager)
                        } else {
                            // Any non-connected broadcast clears the state. Unlike
                            // onConnectionInfoAvailable(), this path does not recreate our own
                            // group.
                            isConnected = false
                            isGroupOwner = false
                            groupOwnerIp = null
                            connectAttempted = false
                        }
                    }
                }
            }
        }
        context.registerReceiver(receiver, filter)
    }
}
