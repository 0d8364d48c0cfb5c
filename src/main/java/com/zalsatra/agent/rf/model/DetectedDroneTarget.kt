/*
 * Serializable record of one detected transmitter, keeping raw and smoothed RSSI beside its
 * estimated distance and trend label.
 */
package com.zalsatra.agent.rf.model

import kotlinx.serialization.Serializable

@Serializable
data class DetectedDroneTarget(
    val mac: String,
    val vendor: String,
    val ssid: String,
    val rssi: Int,
    val smoothedRssi: Double,
    val estimatedDistanceM: Double,
    val proximityTrend: String,
    val lastSeenMs: Long,
)
