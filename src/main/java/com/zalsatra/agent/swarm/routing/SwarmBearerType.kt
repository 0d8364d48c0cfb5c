package com.zalsatra.agent.swarm.routing

import kotlinx.serialization.Serializable

/**
 * Entries run from highest to lowest throughput, with baseCost rising in the same order.
 */
@Serializable
enum class SwarmBearerType(val baseCost: Int, val maxThroughputKbps: Int) {
    WIFI_AWARE_5GHZ(baseCost = 10, maxThroughputKbps = 50000),
    WIFI_DIRECT_5GHZ(baseCost = 25, maxThroughputKbps = 30000),
    WIFI_DIRECT_2GHZ(baseCost = 40, maxThroughputKbps = 15000),
    BLE_MESH(baseCost = 500, maxThroughputKbps = 16),
    EXPRESS_LRS_LORA(baseCost = 2000, maxThroughputKbps = 4),
}
