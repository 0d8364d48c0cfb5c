package com.zalsatra.agent.http

import java.util.concurrent.ConcurrentHashMap

/** Carries detector settings from PUT /api/vision/detector to the VisionEngine of the named stream. */
object PhotoCarrier {
    /** The most recently received settings, not yet necessarily applied. */
    @Volatile var latest: PhotoDetectorConfig? = null

    /** Applied settings by stream name; each VisionEngine reads the entry for its cameraRole. */
    val applied = ConcurrentHashMap<String, PhotoDetectorConfig>()

    fun applyLatest() {
        latest?.let { applied[it.streamName] = it }
    }
}
