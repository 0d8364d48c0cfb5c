/*
 * Flow collector that turns each emitted string into one WebSocket text frame; emit returns only
 * once send returns, so the upstream flow waits on the socket.
 */
package com.zalsatra.agent.http

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.flow.FlowCollector

class DetectionFrameCollector(
    private val session: DefaultWebSocketServerSession,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        session.send(Frame.Text(value))
    }
}
