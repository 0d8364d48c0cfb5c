/*
 * Runs one detection WebSocket: a child coroutine pushes engine batches to the client while this
 * function drains incoming frames until the client's channel closes.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.vision.VisionEngine
import io.ktor.server.websocket.DefaultWebSocketServerSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.serveDetectionSession(
    session: DefaultWebSocketServerSession,
    engine: VisionEngine
) {
    val sender = launch { sendDetectionBatches(engine, session) }
    for (frame in session.incoming) {
        // Incoming frames are ignored; output comes from the engine's batches
    }
    // Without this cancel, the sender would keep collecting batches for a client that has gone.
    sender.cancel()
}
