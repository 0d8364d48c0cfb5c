package com.zalsatra.agent.swarm

import android.content.Context
import android.content.pm.PackageManager
import com.zalsatra.agent.core.LogStore
import kotlinx.coroutines.CoroutineScope

/**
 * Swarm Wi-Fi bearer.
 *
 * Owns the two high-speed Wi-Fi transports of the swarm:
 *   - [p2pManager]: Wi-Fi Direct, always built.
 *   - [nanManager]: Wi-Fi Aware (NAN), built only on devices with FEATURE_WIFI_AWARE.
 *
 * The service starts whichever transport the hardware profile picks; [start] does not start them
 * again, while [stop] tears both down. Wi-Fi Direct peers are already reached through the mesh
 * TCP sockets, so [broadcastHighSpeed] only forwards envelopes to NAN peers.
 */
class SwarmWifiBearer(
    private val context: Context,
    private val scope: CoroutineScope,
    private val security: SwarmSecurityManager,
    private val mesh: SwarmMeshRouter
) {
    val p2pManager: SwarmWifiP2pManager = SwarmWifiP2pManager(context, scope, security, mesh)

    val nanManager: SwarmNanManager? =
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)) {
            SwarmNanManager(context, scope, security, mesh)
        } else null

    @Volatile
    var isRunning: Boolean = false
        private set

    fun start() {
        if (isRunning) return
        isRunning = true
        LogStore.info("swarm-wifi", "SwarmWifiBearer started (Wi-Fi Direct${if (nanManager != null) " + Wi-Fi Aware NAN" else ""})")
    }

    fun stop() {
        isRunning = false
        p2pManager.stop()
        nanManager?.stop()
        LogStore.info("swarm-wifi", "SwarmWifiBearer stopped")
    }

    /**
     * Forward a mesh envelope (one JSON line) to the NAN peers. The receiver unwraps the NAN
     * payload back into a MeshEnvelope and routes it.
     */
    fun broadcastHighSpeed(type: String, envelopeJsonLine: String) {
        if (!isRunning) return
        nanManager?.broadcastToSwarm(type, envelopeJsonLine.trimEnd('\n'))
    }
}
