package com.zalsatra.agent.video

/**
 * Process-wide video runtime status, held as volatile properties so other threads can read it.
 */
object VideoRuntime {

    /** Current runtime state; starts as "not_initialized". */
    @Volatile
    var state: String = "not_initialized"

    /** The known camera devices. Empty until set. */
    @Volatile
    var cameras: List<CameraDesc> = emptyList()

    /** The feeds currently present as video sources. */
    @Volatile
    var feeds: List<FeedDesc> = emptyList()

    /** Highest number of concurrent camera streams advertised to peers. */
    @Volatile
    var maxConcurrentAdvertised: Int = 1

    /** Vision backend in use, null until set. */
    @Volatile
    var visionBackend: String? = null

    /** Vision model in use, null until set. */
    @Volatile
    var visionModelId: String? = null

    /** Detections per second produced by vision processing. */
    @Volatile
    var detectionsPerSec: Double = 0.0

    /** Current composite layout, null otherwise. */
    @Volatile
    var compositeLayout: String? = null

    /** Codec in use, null until set. */
    @Volatile
    var encoder: String? = null

    /** Most recent error message, if any. */
    @Volatile
    var lastError: String? = null

    /** The local WHEP HTTP port. */
    const val WHEP_PORT: Int = 8889

    /** A camera device description. */
    data class CameraDesc(
        val id: String,
        val label: String,
        val facing: String,
        val resolution: String,
    )

    /** A video feed and the WHEP path it is published on. */
    data class FeedDesc(
        val feedId: String,
        val cameraId: String,
        val whepPath: String,
        val primary: Boolean,
    )
}
