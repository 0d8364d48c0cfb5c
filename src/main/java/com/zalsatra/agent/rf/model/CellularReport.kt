/*
 * Holds one serializable snapshot of cellular signal readings and anomaly flags, defaulting to a
 * no-lock state.
 */
package com.zalsatra.agent.rf.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that lacks any of these
 * keys.
 */
@Serializable
data class CellularReport(
    val servingBand: String = "Unknown",
    val rsrpDbm: Int = -140,
    val sinrDb: Double = 0.0,
    val isJammingActive: Boolean = false,
    val isRogueBtsAnomaly: Boolean = false,
    val summary: String = "No Cellular Lock"
)
