/*
 * Serializable report of detected targets and a threat level; with no arguments it is an empty,
 * CLEAR report.
 */
package com.zalsatra.agent.rf.model

import kotlinx.serialization.Serializable

@Serializable
data class DroneDetectionReport(
    val targets: List<DetectedDroneTarget> = emptyList(),
    val threatLevel: String = "CLEAR",
    val nearestTargetSummary: String = "No hostile RF signatures",
)
