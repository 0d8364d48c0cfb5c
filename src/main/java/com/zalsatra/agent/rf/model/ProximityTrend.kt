package com.zalsatra.agent.rf.model

/**
 * Declaration order sets each ordinal, so reordering constants changes their ordinal values.
 */
enum class ProximityTrend {
    APPROACHING, // Target is getting closer
    RECEDING,    // Target is moving away
    STATIC,      // Target is holding relative proximity
    INITIAL_CONTACT // First time sensing this target
}
