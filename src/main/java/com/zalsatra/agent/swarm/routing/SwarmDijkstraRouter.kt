package com.zalsatra.agent.swarm.routing

import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.LogStore
import java.util.HashMap
import java.util.HashSet
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * SwarmDijkstraRouter
 *
 * Computes routes in the swarm mesh using a Link-State (Dijkstra-based)
 * routing algorithm, calculating the lowest-cost next-hop for any destination
 * based on dynamic link weights.
 *
 *   - Maintains a **Link-State Database (LSDB)** populated by periodic LSA broadcasts.
 *   - Runs a local Dijkstra pass whenever a newer LSA is received or local links change.
 *   - Routes across all bearer types of the known links.
 */
class SwarmDijkstraRouter(
    private val scope: CoroutineScope,
    private val localNodeId: String = AgentIdentity.deviceId,
    private val lsaIntervalMs: Long = 3_000L
) {

    data class RouteResult(
        val destinationId: String,
        val nextHopId: String,
        val bearerType: SwarmBearerType,
        val totalCost: Double,
        val hopCount: Int
    )

    private var lsaJob: Job? = null
    @Volatile
    var isRunning: Boolean = false
        private set

    // LSDB: nodeId -> (LSA + arrivalTimestamp)
    private val linkStateDatabase = ConcurrentHashMap<String, StampedLsa>()

    // Local links (neighborId -> SwarmNeighborLink)
    private val localLinks = ConcurrentHashMap<String, SwarmNeighborLink>()

    // Best routes for all known destinations
    @Volatile
    private var routingTable: Map<String, RouteResult> = emptyMap()
    
    // The current best gateway route
    @Volatile
    private var bestGatewayRoute: GatewayRouteResult? = null

    // Flag indicating whether this node is an Internet Gateway
    @Volatile
    var isGateway: Boolean = false

    // Available uplink bandwidth for this node if it is a gateway (Kbps)
    @Volatile
    var gatewayUplinkKbps: Int = 0

    private val lsaSeqGen = AtomicLong(1L)

    private data class StampedLsa(
        val lsa: SwarmLinkStateAnnouncement,
        val receivedAtMs: Long
    )

    fun start(onBroadcastLsa: (SwarmLinkStateAnnouncement) -> Unit) {
        if (isRunning) return
        isRunning = true
        lsaJob = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                runCatching {
                    pruneStaleLsas()
                    recomputeRoutes()
                    
                    // Broadcast our current state
                    val myLsa = createLocalLsa()
                    onBroadcastLsa(myLsa)
                }
                delay(lsaIntervalMs)
            }
        }
        LogStore.info("swarm-routing", "SwarmDijkstraRouter started (Multi-Bearer Dijkstra active)")
    }

    fun stop() {
        isRunning = false
        lsaJob?.cancel()
        linkStateDatabase.clear()
        localLinks.clear()
        routingTable = emptyMap()
        bestGatewayRoute = null
        LogStore.info("swarm-routing", "SwarmDijkstraRouter stopped")
    }

    // ── Link management ──────────────────────────────────────────────────────

    /**
     * Register or update a local neighbor link.
     * Triggers a local route recomputation.
     */
    fun updateLocalNeighbor(link: SwarmNeighborLink) {
        localLinks[link.targetId] = link
        recomputeRoutes()
    }

    /**
     * Remove a local neighbor link.
     */
    fun removeLocalNeighbor(targetId: String) {
        localLinks.remove(targetId)
        recomputeRoutes()
    }

    // ── LSA Management ────────────────────────────────────────────────────────

    /**
     * Ingest a new LSA from the network. Updates LSDB and recomputes routes.
     */
    fun ingestLsa(lsa: SwarmLinkStateAnnouncement) {
        if (lsa.nodeId == localNodeId) return // Own LSA reflection
        
        val existing = linkStateDatabase[lsa.nodeId]
        if (existing == null || lsa.seq > existing.lsa.seq) {
            linkStateDatabase[lsa.nodeId] = StampedLsa(lsa, System.currentTimeMillis())
            recomputeRoutes()
        }
    }

    /**
     * Find the next hop for a given destination id.
     */
    fun findNextHop(destinationId: String): RouteResult? {
        if (destinationId == localNodeId) return null
        return routingTable[destinationId]
    }

    /**
     * Lowest-cost route to a gateway node.
     */
    data class GatewayRouteResult(
        val gatewayNodeId: String,
        val nextHopId: String,
        val bearerType: SwarmBearerType,
        val totalCost: Double,
        val hopCount: Int
    )
    fun findBestGateway(): GatewayRouteResult? {
        return bestGatewayRoute
    }

    /**
     * Prepare local state for broadcast.
     */
    fun createLocalLsa(): SwarmLinkStateAnnouncement =
        SwarmLinkStateAnnouncement(
            nodeId = localNodeId,
            seq = lsaSeqGen.incrementAndGet(),
            timestampMs = System.currentTimeMillis(),
            isGateway = isGateway,
            gatewayUplinkKbps = gatewayUplinkKbps,
            links = localLinks.values.toList()
        )

    // ── Core Dijkstra Implementation ──────────────────────────────────────────

    /**
     * Recompute the entire routing table using the link-state data.
     */
    @Synchronized
    fun recomputeRoutes() {
        val adjacencyList = HashMap<String, MutableList<SwarmNeighborLink>>()
        
        // Add local links
        adjacencyList[localNodeId] = localLinks.values.toMutableList()
        
        // Add remote links from LSDB
        linkStateDatabase.forEach { (nodeId, stamped) ->
            adjacencyList[nodeId] = stamped.lsa.links.toMutableList()
        }

        val distance = HashMap<String, Double>()
        val predecessor = HashMap<String, Pair<String, SwarmBearerType>>()
        val hopCount = HashMap<String, Int>()
        
        distance[localNodeId] = 0.0
        hopCount[localNodeId] = 0

        val pq = PriorityQueue<NodeEntry>()
        pq.add(NodeEntry(localNodeId, 0.0))
        val visitedNodes = HashSet<String>()

        while (pq.isNotEmpty()) {
            val (u, d) = pq.poll() ?: break
            if (u in visitedNodes) continue
            visitedNodes.add(u)

            val neighbors = adjacencyList[u] ?: continue
            for (link in neighbors) {
                val v = link.targetId
                val cost = link.computeWeight()
                val newDist = d + cost

                if (newDist < (distance[v] ?: Double.MAX_VALUE)) {
                    distance[v] = newDist
                    predecessor[v] = Pair(u, link.bearerType)
                    hopCount[v] = (hopCount[u] ?: 0) + 1
                    pq.add(NodeEntry(v, newDist))
                }
            }
        }

        // Compile results into routing table
        val newTable = HashMap<String, RouteResult>()
        var bestGtw: GatewayRouteResult? = null
        var lowestGtwCost = Double.MAX_VALUE

        for (dest in distance.keys) {
            if (dest == localNodeId) continue

            // Reconstruct next hop
            var curr = dest
            var nextHop: String? = dest
            var bearer = SwarmBearerType.WIFI_AWARE_5GHZ
            
            // Backtrack to find the first hop from localNodeId
            var iter = 0
            while (curr != localNodeId && iter++ < 100) {
                val p = predecessor[curr] ?: break
                if (p.first == localNodeId) {
                    nextHop = curr
                    bearer = p.second
                    break
                }
                curr = p.first
            }

            val route = RouteResult(
                destinationId = dest,
                nextHopId = nextHop ?: dest,
                bearerType = bearer,
                totalCost = distance[dest] ?: Double.MAX_VALUE,
                hopCount = hopCount[dest] ?: 1
            )
            newTable[dest] = route

            // Evaluate if this destination is a gateway and tracks the best route
            val lsaData = linkStateDatabase[dest]
            if (lsaData?.lsa?.isGateway == true) {
                val cost = route.totalCost
                if (cost < lowestGtwCost) {
                    lowestGtwCost = cost
                    bestGtw = GatewayRouteResult(
                        gatewayNodeId = dest,
                        nextHopId = route.nextHopId,
                        bearerType = route.bearerType,
                        totalCost = route.totalCost,
                        hopCount = route.hopCount
                    )
                }
            }
        }

        routingTable = newTable
        bestGatewayRoute = bestGtw
    }

    private fun pruneStaleLsas() {
        val now = System.currentTimeMillis()
        val timeout = 15_000L // 15 s
        linkStateDatabase.entries.removeIf { now - it.value.receivedAtMs > timeout }
    }

    /**
     * Returns the current routing table snapshot.
     */
    fun getRoutingSnapshot(): Map<String, RouteResult> = routingTable
}
