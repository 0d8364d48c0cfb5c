/*
 * Forwards the vision engine's batch strings to a WebSocket session as text frames, suspending
 * until collection ends or is cancelled.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.vision.VisionEngine
import io.ktor.server.websocket.DefaultWebSocketServerSession

internal suspend fun sendDetectionBatches(engine: VisionEngine, session: DefaultWebSocketServerSession) {
    engine.batches.collect(DetectionFrameCollector(session))
}
