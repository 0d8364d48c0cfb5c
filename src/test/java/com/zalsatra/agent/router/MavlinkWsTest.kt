/*
 * Tests the MAVLink WebSocket bridge on port 8765 with OkHttp clients acting as ground stations.
 * Each `Gcs` reassembles incoming binary messages into frames and records their message ids, and
 * it records close codes. With the demo source, frames flow from the FC to the client, and an
 * ARM/DISARM COMMAND_LONG from the client changes `AgentState.fcArmed`. After pairing, any session
 * without a ticket, with a reused ticket or with a ticket of another scope is closed with code
 * 4401, while a fresh `gs.mavlink_ws` ticket works.
 */
package com.zalsatra.agent.router

import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.http
import com.zalsatra.agent.AgentTestKit.waitUntil
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.mavlink.MavlinkEncoder
import com.zalsatra.agent.mavlink.MavlinkFrameParser
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArraySet

@RunWith(RobolectricTestRunner::class)
class MavlinkWsTest {
    /**
     * One OkHttp client serves every `Gcs` connection in the test.
     */
    private val client = OkHttpClient()

    /** A GCS on ws://:8765, ticketless or with a `zalsatra-ws-ticket, <ticket>` subprotocol. */
    private inner class Gcs(ticket: String?) : WebSocketListener() {
        // OkHttp calls the listener on its own threads while the test thread polls, so the id set
        // is concurrent.
        val ids = CopyOnWriteArraySet<Int>()
        // 0 means no close has been seen. `onClosing` stores the server's close code, and
        // `onFailure` stores -1.
        @Volatile var closeCode = 0
        // WebSocket messages need not line up with frame boundaries, so bytes go through the frame
        // parser instead of being decoded per message.
        private val parser = MavlinkFrameParser { ids += it.msgId }
        val ws: WebSocket = client.newWebSocket(
            Request.Builder().url("ws://127.0.0.1:8765/").apply {
                // The ticket travels as the second entry of the Sec-WebSocket-Protocol header,
                // after the `zalsatra-ws-ticket` marker.
                if (ticket != null) header("Sec-WebSocket-Protocol", "zalsatra-ws-ticket, $ticket")
            }.build(), this,
        )
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = parser.feed(bytes.toByteArray())
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closeCode = code }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { closeCode = -1 }
        // Sends COMMAND_LONG 400 (ARM/DISARM) to system 1, component 1, with p1 set to 1 to arm
        // and 0 to disarm.
        fun armed(on: Boolean) = ws.send(MavlinkEncoder.commandLong(1, 1, 400, p1 = if (on) 1f else 0f).toByteString())
    }

    /**
     * Asks the HTTP API for a ticket of the given scope, using the paired API key, and returns the
     * `ticket` field of the JSON reply.
     */
    private fun ticket(scope: String, key: String) = Json.parseToJsonElement(
        http("POST", "/api/_ws/ticket", """{"scope":"$scope"}""", mapOf("X-Zalsatra-Key" to key)).body,
    ).jsonObject.getValue("ticket").jsonPrimitive.content

    /** FC frames reach WS clients and their frames reach the FC; once paired only a gs.mavlink_ws ticket opens a session. */
    @Test
    fun framesBothWaysAndTicketRule() {
        val agent = AgentTestKit.startAgent()
        try {
            // The demo source simulates a flight, and the wait below expects it to report the
            // vehicle as armed.
            http("PUT", "/api/config", """{"key":"mavlink.source","value":"demo"}""")
            assertTrue(waitUntil { AgentState.fcPort == "demo:simulated-flight" && AgentState.fcArmed })
            val open = Gcs(null)
            // The first ticketless client must receive frames with ids 0, 1, 24, 30 and 33 from
            // the demo FC.
            assertTrue(waitUntil { open.ids.containsAll(listOf(0, 1, 24, 30, 33)) })
            open.armed(false)
            assertTrue(waitUntil { !AgentState.fcArmed && 77 in open.ids }) // COMMAND_ACK came back over WS
            open.ws.close(1000, null)

            // Claiming pairing returns an API key. After this point the ticketless connection that
            // worked above is refused.
            val key = Json.parseToJsonElement(http("POST", "/api/pairing/claim", """{"user_id":"pilot"}""").body)
                .jsonObject.getValue("api_key").jsonPrimitive.content
            val refused = Gcs(null)
            assertTrue(waitUntil { refused.closeCode == 4401 })
            val t = ticket("gs.mavlink_ws", key)
            val ticketed = Gcs(t)
            assertTrue(waitUntil { 0 in ticketed.ids })
            ticketed.armed(true)
            assertTrue(waitUntil { AgentState.fcArmed })
            // A ticket is accepted once: `reused` presents the same ticket again, and `otherScope`
            // presents a valid ticket for a different scope.
            val reused = Gcs(t)
            val otherScope = Gcs(ticket("gs.mesh_events", key))
            assertTrue(waitUntil { reused.closeCode == 4401 && otherScope.closeCode == 4401 })
            // The session opened with a valid ticket stays open while the other two are refused.
            assertEquals(0, ticketed.closeCode)
        } finally {
            agent.destroy()
        }
    }
}
