/*
 * Serializable snapshot of one node's neighbor links and gateway status, stamped with sequence and
 * time.
 */
package com.zalsatra.agent.swarm.routing

import kotlinx.serialization.Serializable

/**
 * gatewayUplinkKbps defaults to 0, so decoding accepts input that omits it.
 */
@Serializable
data class SwarmLinkStateAnnouncement(
    val nodeId: String,
    val seq: Long,
    val timestampMs: Long,
    val isGateway: Boolean,
    val gatewayUplinkKbps: Int = 0,
    val links: List<SwarmNeighborLink>,
)
