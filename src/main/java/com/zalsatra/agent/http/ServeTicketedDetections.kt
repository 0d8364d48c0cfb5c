package com.zalsatra.agent.http

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close

/** Ticket-authenticated detection stream; the ticket rides the WS subprotocol header. */
internal suspend fun ControlServer.serveTicketedDetections(session: DefaultWebSocketServerSession) {
    val raw = session.call.request.headers["Sec-WebSocket-Protocol"].orEmpty()
    // The fixed marker entry is dropped, so "zalsatra-ws-ticket, abc" yields "abc". A header with
    // only the marker leaves no ticket.
    val subs = raw.split(",").map { it.trim() }.filter { it != WsTickets.PROTOCOL && it.isNotEmpty() }
    val ticket = subs.firstOrNull()
    // The ticket is checked against the "vision.detections" scope. The socket closes before any
    // detection is streamed.
    if (ticket == null || !WsTickets.consume(ticket, "vision.detections")) {
        session.close(CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "invalid ticket"))
        return
    }
    serveDetections(session)
}
