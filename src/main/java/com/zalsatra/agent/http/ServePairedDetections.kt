package com.zalsatra.agent.http

import com.zalsatra.agent.core.AgentIdentity

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close

/**
 * Streams on-device vision detections. Until the device is paired, the
 * socket is closed with "pairing required"; once paired it wants the control-plane header.
 */
internal suspend fun ControlServer.servePairedDetections(session: DefaultWebSocketServerSession) {
    // Checked before streaming begins. An unpaired device gets a CANNOT_ACCEPT close rather than
    // an HTTP error.
    if (!AgentIdentity.paired) {
        session.close(CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "pairing required"))
        return
    }
    // The path is public (for the ticketed route), so the header is checked here as enforceApiKey does.
    val key = session.call.request.headers["X-Zalsatra-Key"]
    if (key == null || !constantTimeEquals(key, AgentIdentity.apiKey)) {
        session.close(CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "unauthorized"))
        return
    }
    serveDetections(session)
}
