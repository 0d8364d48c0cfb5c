package com.zalsatra.agent.router

import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ServiceRegistry
import com.zalsatra.agent.http.WsTickets
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import kotlinx.coroutines.channels.consumeEach

/**
 * WebSocket server on port 8765. Binary and text frames in = raw MAVLink bytes
 * fed into the router; every packet the router distributes is sent back as a
 * binary frame.
 */
class MavlinkWsServer(private val router: MavlinkRouter) {

    private var engine: ApplicationEngine? = null

    fun start() {
        engine = embeddedServer(CIO, port = AgentState.MAVLINK_WS_PORT) {
            install(WebSockets)
            routing {
                // Subprotocol-ticket gated endpoint; the ticket is the first
                // offered subprotocol other than "zalsatra-ws-ticket" and is
                // consumed for scope gs.mavlink_ws.
                webSocket("/", protocol = "zalsatra-ws-ticket") {
                    val requested = call.request.headers["Sec-WebSocket-Protocol"] ?: ""
                    val ticket = requested.split(",").map { it.trim() }
                        .firstOrNull { it != "zalsatra-ws-ticket" && it.isNotEmpty() }
                    if (ticket != null && WsTickets.consume(ticket, "gs.mavlink_ws")) {
                        serve(this)
                    } else {
                        close(CloseReason(4401, "invalid ticket"))
                    }
                }
                // Ticketless endpoint: sessions are refused while the agent is paired.
                webSocket("/") {
                    if (AgentIdentity.paired) {
                        close(CloseReason(4401, "pairing required"))
                        return@webSocket
                    }
                    serve(this)
                }
            }
        }.start(wait = false)
        ServiceRegistry.markRunning("zalsatra-mavlink-ws")
        LogStore.info("mavlink-ws", "listening on :8765")
    }

    fun stop() {
        engine?.stop(500, 1000)
        engine = null
        ServiceRegistry.markStopped("zalsatra-mavlink-ws")
    }

    private suspend fun serve(session: DefaultWebSocketServerSession) {
        LogStore.info("mavlink-ws", "client connected (${router.clientCount + 1} total)")
        // Kept in a local so removeSink matches the same reference.
        val sink: suspend (ByteArray) -> Unit = { bytes ->
            session.send(Frame.Binary(true, bytes))
        }
        router.addSink(sink)
        try {
            session.incoming.consumeEach { frame ->
                if (frame is Frame.Binary || frame is Frame.Text) {
                    router.toFc(frame.readBytes())
                }
            }
        } finally {
            router.removeSink(sink)
            LogStore.info("mavlink-ws", "client disconnected (${router.clientCount} total)")
        }
    }
}
