package com.zalsatra.agent.http

import java.util.concurrent.ConcurrentHashMap

/** Carries detector settings from PUT /api/vision/detector to the VisionEngine of the named stream. */
object DetectorSettings {
    /** The most recently received settings, not yet necessarily applied. */
    @Volatile var latest: DetectorConfig? = null

    /** Applied settings by stream name; each VisionEngine reads the entry for its cameraRole. */
    val applied = ConcurrentHashMap<String, DetectorConfig>()

    fun applyLatest() {
        latest?.let { applied[it.streamName] = it }
    }
}
