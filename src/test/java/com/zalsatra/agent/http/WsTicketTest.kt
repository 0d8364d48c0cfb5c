/*
 * Checks how the detections WebSocket admits clients: either by a one-time ticket passed as a
 * subprotocol, or by pairing plus the API key. detectionsWs connects with the JDK HttpClient and
 * returns the close code and reason the agent sends, or null if the socket stays open for a
 * second. ticket asks the HTTP route for a ticket of a given scope.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.http
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WsTicketTest {
    /** Opens the detections WS; returns the close "code reason" sent within 1 s, or null while it stays open. */
    private fun detectionsWs(vararg protocols: String, key: String? = null): String? {
        val closed = CompletableFuture<String>()
        val listener = object : WebSocket.Listener {
            override fun onClose(ws: WebSocket, code: Int, reason: String): CompletionStage<*>? {
                closed.complete("$code $reason"); return null
            }
        }
        val builder = HttpClient.newHttpClient().newWebSocketBuilder()
        // The builder takes one subprotocol followed by varargs, so the first is split off from
        // the rest; the tests pass WsTickets.PROTOCOL and then the ticket.
        if (protocols.isNotEmpty()) builder.subprotocols(protocols[0], *protocols.drop(1).toTypedArray())
        if (key != null) builder.header("X-Zalsatra-Key", key)
        val ws = builder.buildAsync(URI("ws://127.0.0.1:8080/api/vision/detections/ws"), listener).get(5, TimeUnit.SECONDS)
        // One second without a close counts as accepted; abort then drops the socket in either
        // case.
        val reason = runCatching { closed.get(1000, TimeUnit.MILLISECONDS) }.getOrNull()
        ws.abort()
        return reason
    }

    /**
     * The key header is sent only when a key is given.
     */
    private fun ticket(scope: String, key: String? = null): AgentTestKit.Reply =
        http("POST", "/api/_ws/ticket", """{"scope":"$scope"}""", key?.let { mapOf("X-Zalsatra-Key" to it) } ?: emptyMap())

    private fun field(r: AgentTestKit.Reply, k: String) = Json.parseToJsonElement(r.body).jsonObject[k]!!.jsonPrimitive.content

    /** Tickets for every scope, a ticket opens the detections stream once, the ticketless route needs pairing and the key. */
    @Test
    fun ticketsOpenTheDetectionStreamOnce() {
        val agent = AgentTestKit.startAgent()
        try {
            for (scope in listOf("gs.mavlink_ws", "vision.detections", "gs.pic_events", "gs.uplink_events", "gs.mesh_events")) {
                assertEquals(scope, field(ticket(scope), "scope"))
            }
            assertEquals(400, ticket("bogus").code)

            val t = field(ticket("vision.detections"), "ticket")
            // The first use opens the stream and the same ticket is then refused, so a ticket is
            // spent on use.
            assertNull(detectionsWs(WsTickets.PROTOCOL, t))
            assertEquals("1003 invalid ticket", detectionsWs(WsTickets.PROTOCOL, t))
            // A ticket issued for another scope is refused on this route too.
            assertEquals("1003 invalid ticket", detectionsWs(WsTickets.PROTOCOL, field(ticket("gs.mavlink_ws"), "ticket")))

            // Without a ticket, an unpaired agent refuses the socket. After a claim, a missing or
            // wrong key is unauthorized, and only the claimed key opens it.
            assertEquals("1003 pairing required", detectionsWs())
            val key = field(http("POST", "/api/pairing/claim", """{"user_id":"alice"}"""), "api_key")
            assertEquals("1003 unauthorized", detectionsWs())
            assertEquals("1003 unauthorized", detectionsWs(key = "wrong"))
            assertNull(detectionsWs(key = key))
            // Once paired, requesting a ticket also needs the key.
            assertEquals(401, ticket("vision.detections").code)
            assertNull(detectionsWs(WsTickets.PROTOCOL, field(ticket("vision.detections", key), "ticket")))
        } finally {
            agent.destroy()
        }
    }
}
