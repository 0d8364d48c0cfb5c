package com.zalsatra.agent.swarm.routing

import kotlinx.serialization.Serializable

@Serializable
data class SwarmNeighborLink(
    val targetId: String,
    val bearerType: SwarmBearerType,
    val rssi: Int = -60,
    val linkQuality: Int = 100, // 0-100
    val distanceMeters: Double = 0.0,
) {
    /**
     * Dynamic link weight.
     * Base cost from bearer type, penalized by signal quality.
     */
    fun computeWeight(): Double {
        // Out-of-range quality is clamped; quality 60 gives 2.0, tripling base cost.
        val qualityPenalty = (100 - linkQuality.coerceIn(0, 100)) / 20.0 // 0.0 to 5.0
        // An rssi of -85 adds 20.0, added after the multiply, so base cost never scales it.
        val rssiPenalty = if (rssi < -75) (-75 - rssi) * 2.0 else 0.0 // Penalty for weak signal
        return bearerType.baseCost * (1.0 + qualityPenalty) + rssiPenalty
    }
}
