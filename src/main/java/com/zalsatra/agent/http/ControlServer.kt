/*
 * Runs the device's local HTTP and WebSocket control server, which serves health, pairing, status,
 * configuration, video, vision, OTA and command endpoints. start() builds a CIO engine with
 * WebSockets and CORS, then passes every request through enforceApiKey before routing. Handlers
 * are extension functions that take this ControlServer or the routing context and reply through
 * the shared respondJson and bodyJson helpers. stop() shuts the engine down, and ServiceRegistry
 * records the running state after each start and stop. serveDetections and pairPageHtml back the
 * detections socket and the /pair page.
 */
package com.zalsatra.agent.http

import android.content.Context
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.Qr
import com.zalsatra.agent.core.ServiceRegistry
import com.zalsatra.agent.fc.FcLinkManager
import com.zalsatra.agent.ota.OtaManager
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.video.VideoPipeline
import com.zalsatra.agent.vision.VisionEngine
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.MessageDigest

/**
 * Local HTTP control plane on :8080.
 */
class ControlServer(
    internal val appContext: Context,
    internal val router: MavlinkRouter,
    internal val fcLink: FcLinkManager,
    internal val ota: OtaManager,
    private val vision: VisionEngine? = null,
    internal val videoPipeline: VideoPipeline? = null,
) {
    /**
     * The running engine, which is null before start() and after stop().
     */
    private var engine: ApplicationEngine? = null
    /**
     * A shared Json instance that bodyJson uses to parse request bodies; ignoreUnknownKeys only
     * matters when decoding into typed classes.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    // Backs the UI command panel (POST /api/command).
    internal val commands = CommandHandler(router)

    /** Paths reachable without the control-plane header. */
    internal val publicPaths = setOf(
        "/healthz", "/api/version", "/api/ping", "/api/pairing/info", "/api/pairing/claim", "/api/swarm",
        "/pair",
        "/api/vision/detections/ws",
    )

    /** Scopes a WebSocket ticket may be minted for. */
    internal val ticketScopes = setOf(
        "gs.mavlink_ws",
        "vision.detections",
        "gs.pic_events",
        "gs.uplink_events",
        "gs.mesh_events",
    )

    /**
     * Builds and launches the server, then records it in ServiceRegistry and the log; the
     * interceptor is installed before routing so auth runs ahead of every route handler.
     */
    fun start() {
        // start(wait = false) below returns as soon as the engine is listening, so the calling
        // thread is not blocked.
        engine = embeddedServer(CIO, port = AgentState.CONTROL_PORT) {
            install(WebSockets)
            // Any origin may call, and X-Zalsatra-Key is listed so browser preflight permits the
            // auth header on cross-origin requests.
            install(CORS) {
                anyHost()
                allowHeader("X-Zalsatra-Key")
                allowHeader("Content-Type")
                allowMethod(HttpMethod.Get)
                allowMethod(HttpMethod.Post)
                allowMethod(HttpMethod.Put)
                allowMethod(HttpMethod.Delete)
                allowMethod(HttpMethod.Options)
                // Lets application/json bodies pass CORS preflight; without it such requests from
                // a browser page would be refused.
                allowNonSimpleContentTypes = true
            }

            // Header auth (once paired or cloud-claimed) for every route outside publicPaths.
            intercept(ApplicationCallPipeline.Plugins) { enforceApiKey(this@ControlServer) }
            // Routes are plain paths, and access control comes only from the interceptor above
            // combined with publicPaths.
            routing {
                // Discovery endpoints (public, no auth — see publicPaths).
                get("/healthz") {
                    // bridge_up reports whether the local MAVLink bridge is serving.
                    call.respondJson(body = buildJsonObject {
                        put("status", "ok")
                        put("bridge_up", AgentState.transportOpen)
                        put("agent_version", AgentState.AGENT_VERSION)
                    })
                }
                get("/api/version") { info(this@ControlServer) }
                get("/api/ping") {
                    // pong reports whether the local MAVLink bridge is up.
                    call.respondJson(body = buildJsonObject {
                        put("pong", AgentState.transportOpen)
                        put("device_id", AgentIdentity.deviceId)
                    })
                }
                get("/api/swarm") { respondSwarmStatus(this) }

                // Installer pairing (public).
                get("/api/pairing/info") { respondPairingInfo(this) }
                // The pairing info as a phone-friendly HTML page with the claim QR.
                get("/pair") { respondPairPage(this) }
                // Claim is listed in publicPaths while unpair is not, so unpairing must pass
                // enforceApiKey once the device is paired.
                post("/api/pairing/claim") { pairClaim(this) }
                // Frees the device for re-adoption.
                post("/api/pairing/unpair") { unpairDevice(this) }

                // Mints a short-lived WebSocket ticket for one of the allowed scopes.
                post("/api/_ws/ticket") { mintTicket(this) }

                get("/api/status") { respondStatus(this@ControlServer) }
                get("/api/status/full") { respondFullStatus(this@ControlServer) }
                get("/api/telemetry") { respondTelemetry(this@ControlServer) }
                get("/api/system") { respondSystem(this@ControlServer) }
                // A POST to /api/system is answered by powerUnsupported, whereas GET on the same
                // path returns system data.
                post("/api/system") { powerUnsupported(this@ControlServer) }
                // Service-lifecycle dashboard (from ServiceRegistry).
                get("/api/services") { services(this@ControlServer) }
                // {name} is the path parameter that restartService reads to choose the service.
                post("/api/services/{name}/restart") { restartService(this@ControlServer) }
                // Log ring buffer, filtered by ?level=&limit=.
                get("/api/logs") { logs(this@ControlServer) }
                get("/api/commands") { listCommands(this@ControlServer) }
                get("/api/config") { configDocument(this@ControlServer) }
                // The same path reads with GET and writes with PUT.
                put("/api/config") { configSet(this@ControlServer) }
                get("/api/mavlink/ports") { listPorts(this@ControlServer) }

                get("/api/video") { videoStatus(this@ControlServer) }
                get("/api/video/cameras") { cameraStatus(this@ControlServer) }
                // The camera switch, power and composite handlers each receive this ControlServer,
                // which gives them videoPipeline.
                post("/api/video/camera/switch") { cameraSwitch(this@ControlServer) }
                post("/api/video/power") { videoEnabled(this@ControlServer) }
                post("/api/video/composite") { compositeLayout(this@ControlServer) }
                get("/api/vision/models") { visionList(this@ControlServer) }
                // Unlike its neighbours, setActiveModel receives the routing context rather than
                // this ControlServer.
                post("/api/vision/models/active") { setActiveModel(this) }
                get("/api/vision/models/{id}/status") { visionStatus(this@ControlServer) }
                // Model download is answered by noRegistry, and upload gets the raw call.
                post("/api/vision/models/{id}/download") { noRegistry(call) }
                post("/api/vision/models/upload") { uploadModel(call) }
                // Detector settings for a stream.
                put("/api/vision/detector") {
                    // bodyJson returns null for a missing or non-object body, so the stream_name
                    // check below also rejects those cases with 400.
                    val body = call.bodyJson()
                    val streamName = body?.get("stream_name")?.jsonPrimitive?.contentOrNull
                    if (streamName.isNullOrEmpty()) {
                        call.respondText("stream_name required", status = HttpStatusCode.BadRequest)
                        return@put
                    }
                    // Reads the primitive's text and parses it as a double; a missing or
                    // non-numeric value falls back to 0.35, so "0.6" gives 0.6 and "high" gives
                    // 0.35.
                    val minConfidence = body?.get("min_confidence")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.35
                    // Missing classes give an empty list, and JSON null entries are dropped by
                    // mapNotNull.
                    val classes = body?.get("classes")?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: listOf<String>()
                    // The new config is stored in DetectorSettings.latest before applyLatest() is
                    // called.
                    DetectorSettings.latest = DetectorConfig(streamName = streamName, minConfidence = minConfidence, classes = classes)
                    DetectorSettings.applyLatest()
                    call.respondJson(body = buildJsonObject { put("status", "saved"); put("stream_name", streamName) })
                }
                // Live on-device detections, for clients negotiating the ticket subprotocol.
                webSocket("/api/vision/detections/ws", WsTickets.PROTOCOL) { serveTicketedDetections(this) }
                // Handshakes that do not offer WsTickets.PROTOCOL fall through to this second
                // route on the same path.
                webSocket("/api/vision/detections/ws") { servePairedDetections(this) }
                get("/api/peripherals") { getCameraPeripherals(this) }
                // A POST triggers a peripheral scan, while GET on the same path only reads.
                post("/api/peripherals/scan") { postCameraPeripherals(this) }
                get("/api/fleet/enrollment") { getEnrollmentStatus(this) }
                get("/api/fleet/peers") { getFleetPeers(this) }

                get("/api/ota") { respondOtaStatus(this) }
                // The check, install and restart actions are POSTs handled on the routing context.
                post("/api/ota/check") { respondOtaCheck(this) }
                post("/api/ota/install") { respondOtaInstall(this) }
                post("/api/ota/restart") { respondRestart(this) }

                // Runs a UI panel command through the CommandHandler built on the router.
                post("/api/command") { runCommand(this@ControlServer) }
            }
        }.start(wait = false)
        // Marked running only after the engine has started, so a failed start leaves the registry
        // untouched.
        ServiceRegistry.markRunning("zalsatra-control")
        // The log line states the port as a fixed text.
        LogStore.info("control", "listening on :8080")
    }

    /**
     * Allows a 500 ms grace period and a 1000 ms hard timeout; calling it again is harmless to the
     * engine but calls markStopped again.
     */
    fun stop() {
        engine?.stop(500, 1000)
        engine = null
        ServiceRegistry.markStopped("zalsatra-control")
    }

    /**
     * Streams the [VisionEngine] detections to one WebSocket client; closes the socket when no
     * vision engine is available.
     */
    internal suspend fun serveDetections(session: DefaultWebSocketServerSession) {
        // A local copy lets the null check smart-cast the nullable vision property.
        val engine = vision
        if (engine == null) {
            // With no engine, the client is closed with CANNOT_ACCEPT instead of waiting on a
            // stream that never comes.
            session.close(CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "vision engine unavailable"))
            return
        }
        LogStore.info("vision", "detections client connected")
        try {
            // coroutineScope waits for any children started by serveDetectionSession, and their
            // failures surface in the catch below.
            coroutineScope { serveDetectionSession(session, engine) }
        } catch (e: Exception) {
            // A client going away ends the stream; that is not an error.
        } finally {
            // Runs on both normal and exceptional exit, so every connect log line is paired with a
            // disconnect.
            LogStore.info("vision", "detections client disconnected")
        }
    }

    /**
     * Chooses one of three bodies: already paired, claimable but with no claim URL yet, or
     * claimable with a QR code and link for AgentState.claimUrl.
     */
    internal fun pairPageHtml(): String {
        val name = escapeHtml(StatusPayloads.agentName())
        val body = if (!StatusPayloads.isClaimable()) {
            "<p class=\"muted\">This device is already paired. Unpair it in Mission Control to move it.</p>"
        } else if (AgentState.claimUrl.isEmpty()) {
            "<p class=\"muted\">Waiting for a cloud connection. Once this device reaches Mission Control, its claim QR appears here \u2014 scanning it is the whole pairing flow. Check the device's internet/cloud settings if this message persists.</p>"
        } else {
            // The URL is escaped when written into text and the href, while Qr.svg receives it raw
            // to encode in the 260-pixel code.
            val url = AgentState.claimUrl
            "<div class=\"qr\">" + Qr.svg(url, 260) +
                "</div><p class=\"muted\">Scan with your phone, or open this link where you're signed in to Mission Control:</p><p><a href=\"" +
                escapeHtml(url) + "\">" + escapeHtml(url) + "</a></p>"
        }
        // The escaped agent name appears in both the title and the card heading.
        return "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Pair " +
            name +
            "</title><style>*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0b0f14;color:#e6edf3;font:15px/1.5 system-ui,sans-serif;padding:24px}.card{max-width:360px;width:100%;text-align:center;background:#131a22;border:1px solid #223;border-radius:14px;padding:28px 24px}h1{font-size:17px;margin:0 0 4px}.dev{color:#7d8998;font-size:13px;margin:0 0 20px}.qr{background:#fff;display:inline-block;padding:12px;border-radius:10px;line-height:0}.muted{color:#9aa7b4;font-size:13px;margin:18px 0 6px}a{color:#4c9ffe;word-break:break-all;font-size:12px}b{color:#e6edf3;letter-spacing:2px}</style></head><body><div class=\"card\"><h1>Add this device</h1><p class=\"dev\">" +
            name + "</p>" + body + "</div></body></html>"
    }

    /**
     * "&" is replaced first so that the entities added afterward are not escaped again; for
     * example, a<"b" becomes a&lt;&quot;b&quot;.
     */
    private fun escapeHtml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** The request body as a JSON object, or null when it is missing or not a JSON object. */
    internal suspend fun ApplicationCall.bodyJson(): JsonObject? =
        runCatching { json.parseToJsonElement(receiveText()).jsonObject }.getOrNull()

    /**
     * Every JSON reply is serialized with toString() and sent as application/json, with OK as the
     * default status.
     */
    internal suspend fun ApplicationCall.respondJson(status: HttpStatusCode = HttpStatusCode.OK, body: JsonObject) {
        respondText(body.toString(), ContentType.Application.Json, status)
    }

    /**
     * A status-less overload that always replies OK.
     */
    internal suspend fun ApplicationCall.respondJson(body: JsonObject) = respondJson(HttpStatusCode.OK, body)

    /**
     * On the JVM this member and the extension above would share one signature, so the JvmName
     * keeps them distinct.
     */
    @JvmName("respondJsonTo")
    internal suspend fun respondJson(call: ApplicationCall, status: HttpStatusCode = HttpStatusCode.OK, body: JsonObject) =
        call.respondJson(status, body)

    /**
     * The JvmName avoids the same clash with the bodyJson extension.
     */
    @JvmName("bodyJsonOf")
    internal suspend fun bodyJson(call: ApplicationCall): JsonObject? = call.bodyJson()

    /**
     * Array replies are always sent with status OK.
     */
    internal suspend fun ApplicationCall.respondJsonArray(body: JsonArray) {
        respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.OK)
    }

    /**
     * Compares the UTF-8 bytes through MessageDigest.isEqual, whose running time does not depend
     * on where the first differing byte is; inputs of different lengths return false.
     */
    internal fun constantTimeEquals(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
}
