/*
 * Holds one serializable estimate of an emitter's position, radius, confidence and reporting node
 * count.
 */
package com.zalsatra.agent.rf.model

import kotlinx.serialization.Serializable

/**
 * Property names become serialized field keys, so renaming one changes the encoded format.
 */
@Serializable
data class LocalizedJammerEmitter(
    val emitterType: String,
    val estimatedLat: Double,
    val estimatedLon: Double,
    val estimatedRadiusMeters: Double,
    val confidencePercent: Double,
    val reportingNodesCount: Int
)
