package com.zalsatra.agent.http

/** Detector settings for one stream (camera role "fpv"/"down"); empty [classes] keeps every class. */
data class DetectorConfig(
    val streamName: String,
    val minConfidence: Double,
    val classes: List<String>,
)
