package com.zalsatra.agent.cloud

import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.MqttWebSocketConfig
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ServiceRegistry
import com.zalsatra.agent.router.MavlinkRouter
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URI
import java.util.concurrent.TimeUnit

class MqttLink(
    private val url: String,
    private val router: MavlinkRouter,
    private val password: String = AgentIdentity.apiKey,
) {
    /**
     * The device id is the MQTT client identifier, the auth username and the topic prefix.
     */
    private val id = AgentIdentity.deviceId
    private var client: Mqtt5AsyncClient? = null

    // Receive cmd/demand topic payloads as UTF-8 strings; invoked from
    // MQTT callback threads.
    @Volatile var commandSink: ((String) -> Unit)? = null
    @Volatile var demandSink: ((String) -> Unit)? = null

    fun stop() {
        // Detach the uplink first so router frames stop reaching the client being torn down.
        router.removeSink(mavlinkSink)
        runCatching { client?.disconnect() }
        client = null
        ServiceRegistry.markStopped("zalsatra-mqtt")
    }

    fun start() {
        val uri = URI(url)
        val tls = uri.scheme in listOf("wss", "ssl", "mqtts")
        val isWs = uri.scheme == "ws" || uri.scheme == "wss"
        val port = if (uri.port > 0) uri.port else when (uri.scheme) {
            "wss" -> 443; "mqtts" -> 8883; "ws" -> 80; "ssl" -> 8883; else -> 1883
        }

        // Reconnect automatically, starting at 250 ms and backing off to at most 4 s.
        var builder: Mqtt5ClientBuilder = MqttClient.builder()
            .useMqttVersion5()
            .identifier(id)
            .serverHost(uri.host).serverPort(port)
            .automaticReconnect()
                .initialDelay(250, TimeUnit.MILLISECONDS)
                .maxDelay(4, TimeUnit.SECONDS)
                .applyAutomaticReconnect()
            .simpleAuth().username(id).password(password.toByteArray()).applySimpleAuth()

        if (tls) builder = builder.sslWithDefaultConfig()
        if (isWs) {
            // WebSocket path comes from the URL; without one it defaults to "mqtt".
            val path = uri.path?.trimStart('/')?.ifEmpty { "mqtt" } ?: "mqtt"
            builder = builder.webSocketConfig(
                MqttWebSocketConfig.builder()
                    .serverPath(path)
                    .subprotocol("mqtt")
                    .build()
            )
        }

        builder = builder.transportConfig()
            .mqttConnectTimeout(10, TimeUnit.SECONDS)
            .socketConnectTimeout(10, TimeUnit.SECONDS)
            .applyTransportConfig()

        // Surface the transport-level cause of every disconnect.
        builder = builder.addDisconnectedListener { ctx ->
            // disconnect() can't stop a client that is reconnecting: once stop() has dropped it,
            // the retries end here.
            if (client == null) ctx.reconnector.reconnect(false)
            LogStore.warn("mqtt", "dial failed (${ctx.source}): ${ctx.cause::class.simpleName}: ${ctx.cause.message}")
        }

        LogStore.info("mqtt", "dialing $url (tls=$tls ws=$isWs port=$port)")

        // The client is stored before the connect completes, so stop() can also disconnect an
        // attempt that is still pending.
        val c = builder.buildAsync(); client = c

        // On failure nothing is subscribed and the uplink sink is never attached.
        c.connectWith().cleanStart(true).send().whenComplete { _, err ->
            if (err != null) {
                LogStore.warn("mqtt", "connect failed: ${err.message}")
                // A link stopped meanwhile leaves the service's state to the one that replaced it.
                if (client === c) ServiceRegistry.markFailed("zalsatra-mqtt")
                return@whenComplete
            }
            LogStore.info("mqtt", "connected to ${uri.host}:$port")
            ServiceRegistry.markRunning("zalsatra-mqtt")
            subscribeLanes(c)
            // Start forwarding router bytes to the MQTT uplink.
            router.addSink(mavlinkSink)
        }
    }

    private fun subscribeLanes(c: Mqtt5AsyncClient) {
        // rx lanes -> FC
        listOf("mavlink", "msp").forEach { lane ->
            c.subscribeWith().topicFilter("zalsatra/$id/$lane/rx").qos(MqttQos.AT_MOST_ONCE)
                .callback { pub ->
                    val bytes = pub.payloadAsBytes
                    // Empty payloads are dropped, never forwarded to the FC.
                    if (bytes.isNotEmpty()) {
                        // The MQTT callback is not a coroutine; block until
                        // the frame has been handed to the FC.
                        runBlocking { router.toFc(bytes) }
                    }
                }.send()
        }
        // cmd + demand
        c.subscribeWith().topicFilter("zalsatra/$id/cmd").qos(MqttQos.AT_LEAST_ONCE)
            .callback { pub ->
                val json = pub.payloadAsBytes.takeIf { it.isNotEmpty() }?.toString(Charsets.UTF_8) ?: return@callback
                // With no sink set, the command is discarded.
                commandSink?.invoke(json)
            }.send()
        c.subscribeWith().topicFilter("zalsatra/$id/demand").qos(MqttQos.AT_LEAST_ONCE)
            .callback { pub ->
                val json = pub.payloadAsBytes.takeIf { it.isNotEmpty() }?.toString(Charsets.UTF_8) ?: return@callback
                demandSink?.invoke(json)
            }.send()

        // No video pipeline here: answer the offer topic with a structured
        // "not supported" rather than silence.
        c.subscribeWith().topicFilter("zalsatra/$id/webrtc/offer").qos(MqttQos.AT_LEAST_ONCE)
            .callback {
                // Every offer gets the same reply; its payload is never read.
                c.publishWith().topic("zalsatra/$id/webrtc/answer")
                    .payload(buildJsonObject {
                        put("error", "video pipeline not available on this agent")
                        put("status", 404)
                    }.toString().toByteArray()).qos(MqttQos.AT_MOST_ONCE).send()
            }.send()
    }

    // Publishes a UTF-8 payload under zalsatra/{id}/{topic} while connected.
    fun publishJson(topic: String, payload: String) {
        // Not started or not connected means the payload is silently dropped; QoS 0 gives no
        // redelivery.
        val c = client ?: return
        if (!c.state.isConnected) return
        c.publishWith().topic("zalsatra/$id/$topic").payload(payload.toByteArray())
            .qos(MqttQos.AT_MOST_ONCE).send()
    }

    // Uplink sink: router bytes -> zalsatra/{id}/{mavlink|msp}/tx
    private val mavlinkSink: suspend (ByteArray) -> Unit = { bytes ->
        val c = client
        if (c != null && c.state.isConnected) {
            // The lane is picked per frame from AgentState.fcVariant: "betaflight" and "inav" go
            // to the msp topic, and any other value goes to mavlink.
            val variant = AgentState.fcVariant
            val lane = if (variant == "betaflight" || variant == "inav") "msp" else "mavlink"
            c.publishWith().topic("zalsatra/$id/$lane/tx").payload(bytes).qos(MqttQos.AT_MOST_ONCE).send()
        }
    }

    val connectedNow: Boolean
        get() = client?.state?.isConnected == true

    companion object {
        @Volatile var connected: Boolean = false
            private set
        /**
         * Snapshot only: it changes only when this is called, and a null link reads as
         * disconnected.
         */
        fun updateConnected(link: MqttLink?) {
            connected = link != null && link.connectedNow
        }
    }
}
