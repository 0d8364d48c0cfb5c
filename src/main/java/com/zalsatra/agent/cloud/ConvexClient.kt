/*
 * Builds JSON payloads from the agent's shared identity and state singletons and exchanges them
 * with the cloud over HTTP. Every public call goes through get or post into execute, which runs
 * the blocking OkHttp call on the IO dispatcher, adds the API key header when asked, folds the
 * round-trip time into AgentState.cloudLatencyMs, and parses the body as a JSON object. Network or
 * parse failures come back as null rather than exceptions, so callers treat null as no answer. A
 * 401 on an authenticated call clears the cloud identity, so registration has to happen again
 * before authenticated calls can work.
 */
package com.zalsatra.agent.cloud

import android.content.Context
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.DeviceKey
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ServiceRegistry
import com.zalsatra.agent.http.StatusPayloads
import com.zalsatra.agent.router.MavlinkRouter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the cloud's Convex HTTP actions.
 */
class ConvexClient(private val baseUrl: String) {

    /**
     * Used only to turn response text into a JSON tree in execute.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A call that exceeds the 10 s connect or 15 s read limit throws inside execute and ends up as
     * a null result.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json".toMediaType()

    /* -------------------------------------------------------------------------
     * Pairing / registration
     * ---------------------------------------------------------------------- */

    /**
     * Registers the agent with the cloud, sending its identity, pairing code
     * and board details.
     */
    suspend fun register(context: Context): JsonObject? {
        // Optional values such as the public key and local IP are left out when null instead of
        // being sent as JSON null.
        val payload = buildJsonObject {
            put("deviceId", AgentIdentity.deviceId)
            put("pairingCode", AgentIdentity.pairingCode())
            put("apiKey", AgentIdentity.apiKey)
            put("claimToken", AgentIdentity.claimToken)
            DeviceKey.publicKeyB64Url()?.let { put("devicePubKey", it) }
            put("name", StatusPayloads.agentName())
            put("version", AgentState.AGENT_VERSION)
            put("board", AgentState.boardName())
            put("", "android")
            put("", StatusPayloads.mdnsHost())
            AgentState.localIp(context)?.let { put("localIp", it) }
            // The expiry is converted from milliseconds to seconds, e.g. 1_700_000_123_456 becomes
            // 1_700_000_123.
            put("pairingCodeExpiresAt", AgentIdentity.pairingCodeExpiresAt() / 1000)
        }
        // Sent without the key header, since registration is how the agent gets a key accepted.
        return post("/pairing/register", payload, auth = false)
    }

    /**
     * Unauthenticated, so pairing progress can be polled before any key is in use.
     */
    suspend fun pairingStatus(): JsonObject? =
        get("/pairing/status?deviceId=${AgentIdentity.deviceId}", auth = false)

    /**
     * Obtains a broker token. Preferred path: a device-key signature over the
     * device id and a fresh timestamp. Fallback: exchange the apiKey, used when
     * signing is unavailable or the signed request yields no token.
     */
    suspend fun mintMqttToken(): String? {
        val deviceId = AgentIdentity.deviceId
        // The timestamp is read once so the signed message and the request body carry the same
        // value.
        val ts = System.currentTimeMillis()
        DeviceKey.sign(DeviceKey.mintMessage("", deviceId, ts))?.let { sig ->
            val signed = buildJsonObject {
                put("deviceId", deviceId)
                put("", ts)
                put("", sig)
            }
            // A null response or a missing or non-string token falls through to the apiKey
            // exchange below instead of returning.
            post("", signed, auth = false)
                ?.get("token")?.jsonPrimitive?.contentOrNull
                ?.let { LogStore.info("", "broker token minted via device signature"); return it }
        }
        val legacy = buildJsonObject {
            put("deviceId", deviceId)
            put("apiKey", AgentIdentity.apiKey)
        }
        // Returns null when this exchange also yields no token.
        return post("", legacy, auth = false)
            ?.get("token")?.jsonPrimitive?.contentOrNull
    }

    /** Push a status object on behalf of a relayed device, overriding its
     *  deviceId and recording this device as the relay. */
    suspend fun pushRelayedStatus(relayedDeviceId: String, statusObj: JsonObject): JsonObject? {
        val body = buildJsonObject {
            // Every field of the relayed status is copied first, so the deviceId and relayedBy
            // puts that follow replace any values with those keys.
            statusObj.forEach { (key, value) -> put(key, value) }
            put("deviceId", relayedDeviceId)
            put("relayedBy", AgentIdentity.deviceId)
        }
        return post("/agent/status", body, auth = true)
    }

    /** Push the agent's current state. Returns the cloud's response. */
    suspend fun pushStatus(context: Context, router: MavlinkRouter): JsonObject? {
        // Stats are read once so all stat fields come from one snapshot; when null, the whole stat
        // block is omitted.
        val s = AgentState.stats
        val ip = AgentState.localIp(context)
        val body = buildJsonObject {
            put("deviceId", AgentIdentity.deviceId)
            DeviceKey.publicKeyB64Url()?.let { put("devicePubKey", it) }
            put("version", AgentState.AGENT_VERSION)
            put("uptimeSeconds", AgentState.uptimeSeconds)
            put("boardName", AgentState.boardName())
            put("", "android")

            if (s != null) {
                put("cpuPercent", s.cpuPercent)
                put("memoryPercent", s.memoryPercent)
                put("memoryUsedMb", s.memoryUsedMb)
                put("memoryTotalMb", s.memoryTotalMb)
                put("diskPercent", s.diskPercent)
                put("cpuCores", s.cpuCores)
                // boardRamMb repeats the total memory figure.
                put("boardRamMb", s.memoryTotalMb)
                s.temperature?.let { put("temperature", it) }
            }
            put("fcConnected", AgentState.fcConnected)
            put("transportOpen", AgentState.transportOpen)
            put("mavlinkAlive", AgentState.mavlinkAlive)
            // A negative latency means no request has been timed yet, so the field is omitted.
            if (AgentState.cloudLatencyMs >= 0) put("cloudLatencyMs", AgentState.cloudLatencyMs)
            AgentState.heartbeatAgeS?.let { put("heartbeatAgeS", it) }
            put("fcSource", AgentState.fcSource)
            // The "unknown" placeholder is not sent for firmware or variant.
            if (AgentState.fcFirmware != "unknown") put("fcFirmware", AgentState.fcFirmware)
            if (AgentState.fcVariant != "unknown") put("fcVariant", AgentState.fcVariant)
            put("profile", "drone")
            put("runtimeMode", "native")
            put("cloudPosture", "cloud")
            put("videoState", "stopped")
            put("mavlinkWsPort", AgentState.MAVLINK_WS_PORT)
            if (ip != null) {
                put("lastIp", ip)
                // The WebSocket URL is only sent when a local IP is known.
                put("mavlinkWsUrl", "$ip:8765/")
            }
            put("", StatusPayloads.mdnsHost())
            put("mqttConnected", MqttLink.connected)
            put("peripherals", StatusPayloads.cameraPeripherals())
            // Service inventory: name, state and, for running services, uptime.
            put("services", buildJsonArray {
                ServiceRegistry.all().forEach { svc ->
                    add(buildJsonObject {
                        put("name", svc.name)
                        put("status", svc.state)
                        // Uptime is sent only for running services with a recorded start, e.g. a
                        // start 90_500 ms ago gives 90 seconds, as integer division truncates.
                        if (svc.state == "running" && svc.startedAt > 0L)
                            put("uptimeSeconds", (System.currentTimeMillis() - svc.startedAt) / 1000)
                    })
                }
            })
            // Native MAVLink telemetry.
            put("telemetry", StatusPayloads.telemetry(router))
        }
        return post("/agent/status", body, auth = true)
    }

    /** Fetch queued commands addressed to this device. */
    suspend fun pollCommands(): JsonObject? =
        get("/agent/commands?deviceId=${AgentIdentity.deviceId}", auth = true)

    /** Report the outcome of an executed command back to the cloud. */
    suspend fun ackCommand(
        commandId: String,
        success: Boolean,
        message: String,
        data: JsonObject? = null,
    ): JsonObject? {
        val body = buildJsonObject {
            put("commandId", commandId)
            put("deviceId", AgentIdentity.deviceId)
            // The status string follows the success flag, which is also repeated inside result.
            put("status", if (success) "completed" else "failed")
            put("result", buildJsonObject {
                put("success", success)
                put("message", message)
            })
            // The data key is always present; without data it holds JSON null.
            put("data", data ?: JsonNull)
        }
        return post("/agent/commands/ack", body, auth = true)
    }

    /* -------------------------------------------------------------------------
     * Transport
     * ---------------------------------------------------------------------- */

    private suspend fun get(path: String, auth: Boolean): JsonObject? =
        execute(Request.Builder().url(baseUrl.trimEnd(*charArrayOf()) + path).get(), auth)

    /**
     * The request body is the compact string form of the JSON object.
     */
    private suspend fun post(path: String, body: JsonObject, auth: Boolean): JsonObject? =
        execute(
            Request.Builder()
                .url(baseUrl.trimEnd(*charArrayOf()) + path)
                .post(body.toString().toRequestBody(jsonType)),
            auth,
        )

    /**
     * Switching to the IO dispatcher keeps the blocking execute call off the caller's thread.
     */
    private suspend fun execute(builder: Request.Builder, auth: Boolean): JsonObject? =
        withContext(Dispatchers.IO) {
            // The key header is added only for authenticated calls.
            if (auth) builder.header("X-Zalsatra-Key", AgentIdentity.apiKey)
            // Timing starts before the call, so the sample covers connecting and waiting for
            // response headers but not reading the body.
            val started = System.nanoTime()
            runCatching {
                // use closes the response whichever way the block exits.
                http.newCall(builder.build()).execute().use { resp ->
                    /* EWMA of the request round-trip time. */
                    val ms = ((System.nanoTime() - started) / 1_000_000).toInt()
                    val prev = AgentState.cloudLatencyMs
                    // The first sample is taken as is; later ones weigh the old value 70 % and the
                    // new 30 %, e.g. prev 100 and ms 200 give (700 + 600) / 10 = 130.
                    AgentState.cloudLatencyMs = if (prev < 0) ms else (prev * 7 + ms * 3) / 10
                    // A rejected key is wiped so the agent registers again.
                    if (auth && resp.code == 401) {
                        LogStore.warn("cloud", "api key rejected (401); re-registering")
                        AgentIdentity.resetCloud()
                        return@use null
                    }
                    // Status codes other than 401 are not checked, so an error reply with a JSON
                    // body is returned like a success.
                    val text = resp.body?.string() ?: return@use null
                    // A body that is not a JSON object throws here, and runCatching turns that
                    // into null.
                    json.parseToJsonElement(text).jsonObject
                }
            }.getOrNull()
        }
}
