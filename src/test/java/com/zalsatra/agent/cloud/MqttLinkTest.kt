package com.zalsatra.agent.cloud

import backend.CloudBackend
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.sun.net.httpserver.HttpServer
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.LogStore
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The MQTT bridge against the real broker on 127.0.0.1:1883 (mosquitto, started by README's steps or .ci/run). */
@RunWith(RobolectricTestRunner::class)
class MqttLinkTest {
    private fun put(key: String, value: String) = AgentTestKit.http(
        "PUT", "/api/config", """{"key":"$key","value":"$value"}""", mapOf("X-Zalsatra-Key" to AgentIdentity.apiKey),
    )

    @Test
    fun bridgesTelemetryCommandsDemandAndMavlink() {
        val backend = CloudBackend(0)
        // A flight controller on TCP: it sends a heartbeat every 200 ms and keeps what it is sent.
        val fc = ServerSocket(0)
        val toFc = ByteArrayOutputStream()
        val heartbeat = byteArrayOf(0xFE.toByte(), 9, 0, 1, 1, 0, 0, 0, 0, 0, 2, 3, 0x51, 3, 3, 0x11, 0x22)
        thread(isDaemon = true) {
            runCatching {
                fc.accept().use { s ->
                    thread(isDaemon = true) { runCatching { s.getInputStream().copyTo(toFc) } }
                    while (true) { s.getOutputStream().write(heartbeat); Thread.sleep(200) }
                }
            }
        }
        // The cloud's WHIP ingest: records the paths it is offered.
        val whipPaths = CopyOnWriteArrayList<String>()
        val whip = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(404, -1); whipPaths += it.requestURI.path; it.close() }
            start()
        }
        val user = MqttClient.builder().useMqttVersion5().identifier("mqtt-link-test")
            .serverHost("127.0.0.1").serverPort(1883).buildBlocking()
        val agent = AgentTestKit.startAgent()
        try {
            user.connect()
            val id = AgentIdentity.deviceId
            val got = CopyOnWriteArrayList<Pair<String, ByteArray>>()
            user.toAsync().subscribeWith().topicFilter("zalsatra/$id/#").callback {
                got += it.topic.toString().removePrefix("zalsatra/$id/") to it.payloadAsBytes
            }.send().get()
            fun publish(topic: String, payload: ByteArray) =
                user.publishWith().topic("zalsatra/$id/$topic").payload(payload).qos(MqttQos.AT_LEAST_ONCE).send()

            put("mavlink.tcp_host", "127.0.0.1")
            put("mavlink.tcp_port", "${fc.localPort}")
            put("mavlink.source", "tcp")
            put("server.convex_url", "http://127.0.0.1:${backend.port()}")
            put("server.mqtt_url", "tcp://127.0.0.1:1883")
            assertTrue(AgentTestKit.waitUntil(15_000) { registered(backend) })
            AgentTestKit.http("POST", "/admin/claim?deviceId=$id", port = backend.port())
            // Telemetry and status are published once claimed.
            assertTrue(AgentTestKit.waitUntil(20_000) { got.any { it.first == "telemetry" } && got.any { it.first == "status" } })
            // FC bytes reach mavlink/tx; bytes on mavlink/rx reach the FC.
            assertTrue(AgentTestKit.waitUntil(10_000) { got.any { it.first == "mavlink/tx" && it.second.contentEquals(heartbeat) } })
            publish("mavlink/rx", "HELLO-FC".toByteArray())
            assertTrue(AgentTestKit.waitUntil(10_000) { toFc.toString(Charsets.ISO_8859_1).contains("HELLO-FC") })

            // A command on …/cmd runs like a polled one, once even when delivered twice, and is acked.
            repeat(2) { publish("cmd", """{"_id":"mq-1","command":"get_peers"}""".toByteArray()) }
            assertTrue(AgentTestKit.waitUntil(10_000) { AgentTestKit.http("GET", "/admin/ack?id=mq-1", port = backend.port()).code == 200 })
            assertEquals(1, LogStore.query(null, 2000).count { it["message"]!!.jsonPrimitive.content.endsWith(": get_peers") })

            // One relay loop and one broker client after the two server.* changes: no client took over another.
            val logs = LogStore.query(null, 2000).map { it["message"]!!.jsonPrimitive.content }
                .takeWhile { it != "agent started (device $id)" }
            assertEquals(1, logs.count { it.startsWith("device claimed by owner") })
            assertEquals(0, logs.count { it.startsWith("dial failed (SERVER)") })

            // A demand on …/demand drives the WHIP publisher to the ingest.
            publish("demand", """{"feeds":["fpv"],"whipBase":"http://127.0.0.1:${whip.address.port}/ingest"}""".toByteArray())
            assertTrue(AgentTestKit.waitUntil(10_000) { "/ingest/fpv/whip" in whipPaths })

            // The link to the default broker, stopped by the server.mqtt_url change, failed since; the service shows the live link.
            assertTrue(AgentTestKit.waitUntil(15_000) { LogStore.query(null, 2000).any { it["message"]!!.jsonPrimitive.content.startsWith("connect failed") } })
            val services = AgentTestKit.http("GET", "/api/services", headers = mapOf("X-Zalsatra-Key" to AgentIdentity.apiKey)).body
            assertTrue(services, services.contains(""""name":"zalsatra-mqtt","state":"running""""))
        } finally {
            agent.destroy()
            runCatching { user.disconnect() }
            whip.stop(0)
            fc.close()
            backend.stop()
        }
    }

    private fun registered(backend: CloudBackend) =
        AgentTestKit.http("GET", "/admin/devices", port = backend.port()).body.contains(AgentIdentity.deviceId)
}
