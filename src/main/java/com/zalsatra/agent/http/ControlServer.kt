package com.zalsatra.agent.http

import android.content.Context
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
import io.ktor.server.request.header
import io.ktor.server.request.path
import io.ktor.server.request.receive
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
import io.ktor.websocket.send
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch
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
    private val appContext: Context,
    private val router: MavlinkRouter,
    private val fcLink: FcLinkManager,
    private val ota: OtaManager,
    private val vision: VisionEngine? = null,
    private val videoPipeline: VideoPipeline? = null,
) {
    private var engine: ApplicationEngine? = null
    private val json = Json { ignoreUnknownKeys = true }

    // Backs the UI command panel (POST /api/command).
    private val commands = CommandHandler(router)

    /** Paths reachable without the control-plane header. */
    private val publicPaths = setOf(
        "/healthz", "/api/version", "/api/ping", "/api/pairing/info", "/api/pairing/claim", "/api/swarm",
        "/pair",
        "/api/vision/detections/ws",
    )

    /** Scopes a WebSocket ticket may be minted for. */
    private val ticketScopes = setOf(
        "gs.mavlink_ws",
        "vision.detections",
        "gs.pic_events",
        "gs.uplink_events",
        "gs.mesh_events",
    )

    fun start() {
        engine = embeddedServer(CIO, port = 8080) {
            install(WebSockets)
            install(CORS) {
                anyHost()
                allowHeader("X-Zalsatra-Key")
                allowHeader("Content-Type")
                allowMethod(HttpMethod.Get)
                allowMethod(HttpMethod.Post)
                allowMethod(HttpMethod.Put)
                allowMethod(HttpMethod.Delete)
                allowMethod(HttpMethod.Options)
                allowNonSimpleContentTypes = true
            }

            // Header auth for every route outside publicPaths.
            intercept(ApplicationCallPipeline.Plugins) {
                if (call.request.path() in publicPaths) return@intercept
                val required = Env.controlPlaneSecret
                val supplied = call.request.header("X-Zalsatra-Key")
                if (required == null || supplied == null || !constantTimeEquals(supplied, required)) {
                    call.respondText("unauthorized", status = HttpStatusCode.Unauthorized)
                    finish()
                }
            }
            routing {
                // Discovery endpoints (public, no auth — see publicPaths).
                get("/healthz") {
                    // bridge_up reports whether the local MAVLink bridge is serving.
                    call.respondJson(body = buildJsonObject {
                        put("status", "ok")
                        put("bridge_up", router.isRunning)
                        put("agent_version", Version.AGENT)
                    })
                }
                get("/api/version") {
                    call.respondJson(body = StatusPayloads.version())
                }
                get("/api/ping") {
                    // pong reports whether the local MAVLink bridge is up.
                    call.respondJson(body = buildJsonObject {
                        put("pong", router.isRunning)
                        put("device_id", DeviceSecrets.getOrCreateDeviceId())
                    })
                }
                get("/api/swarm") {
                    // Swarm status stub.
                    call.respondJson(body = buildJsonObject {
                        put("active", false)
                        put("members", JsonArray(listOf()))
                    })
                }

                // Installer pairing (public).
                get("/api/pairing/info") {
                    call.respondJson(body = StatusPayloads.pairingInfo())
                }
                // The pairing info as a phone-friendly HTML page with the claim QR.
                get("/pair") {
                    call.respondText(pairPageHtml(), ContentType.Text.Html, HttpStatusCode.OK)
                }
                // Records the claimant of this device (public).
                post("/api/pairing/claim") {
                    val body = call.bodyJson()
                    if (body == null) {
                        call.respondText("invalid JSON body", status = HttpStatusCode.BadRequest)
                        return@post
                    }
                    val localId = StatusPayloads.getOrCreateDeviceId()
                    val sentId = body["device_id"]?.jsonPrimitive?.content
                    val email = body["claimant_email"]?.jsonPrimitive?.content
                    val person = body["claimed_person_id"]?.jsonPrimitive?.content
                    if (sentId == null || !sentId.equals(localId, ignoreCase = true)) {
                        call.respondText("device_mismatch", status = HttpStatusCode.Conflict)
                        return@post
                    }
                    if (email.isNullOrBlank()) {
                        call.respondText("missing_claimant", status = HttpStatusCode.BadRequest)
                        return@post
                    }
                    val projectId = body["allow_list"]?.jsonArray
                        ?.map { it.jsonPrimitive.content }
                        ?.firstOrNull { it.isNotBlank() }
                    AgentState.claim(email, person, projectId)
                    LogStore.info("pairing", "claimed by $email (project=${projectId ?: "-"})")
                    call.respondJson(body = buildJsonObject { put("status", "paired") })
                }
                // Frees the device for re-adoption.
                post("/api/pairing/unpair") {
                    AgentState.unclaim()
                    LogStore.info("pairing", "unpaired")
                    call.respondJson(body = buildJsonObject {
                        put("status", "unpaired")
                        put("action", "cycle your phone from Wi-Fi and rejoin — the installer will appear")
                    })
                }

                // Mints a short-lived WebSocket ticket for one of the allowed scopes.
                post("/api/_ws/ticket") {
                    val body = call.bodyJson()
                    if (body == null) {
                        call.respondText("invalid JSON body", status = HttpStatusCode.BadRequest)
                        return@post
                    }
                    val scope = body["scope"]?.jsonPrimitive?.contentOrNull
                    if (scope == null || scope !in ticketScopes) {
                        call.respondText("invalid_scope", status = HttpStatusCode.BadRequest)
                        return@post
                    }
                    val parts = WsTickets.mint(scope)
                    if (parts == null) {
                        call.respondText("local secret unavailable", status = HttpStatusCode.InternalServerError)
                        return@post
                    }
                    val (ticket, jti) = parts
                    call.respondJson(body = buildJsonObject {
                        put("ticket", ticket); put("jti", jti); put("scope", scope)
                        put("ttl_s", WsTickets.TTL_S); put("reuses", WsTickets.REUSES)
                    })
                }

                get("/api/status") { call.respondJson(body = StatusPayloads.statusFlat(router.isRunning)) }
                get("/api/status/full") { call.respondJson(body = StatusPayloads.statusFull(router.isRunning)) }
                get("/api/telemetry") { call.respondJson(body = StatusPayloads.telemetry()) }
                get("/api/system") { call.respondJson(body = StatusPayloads.system()) }
                // Acknowledged but unsupported.
                post("/api/system") {
                    call.respondJson(body = buildJsonObject {
                        put("command", "/api/system")
                        put("status", "unsupported")
                    })
                }
                // Service-lifecycle dashboard (from ServiceRegistry).
                get("/api/services") { call.respondText(ServiceRegistry.servicesJson(), ContentType.Application.Json) }
                post("/api/services/{name}/restart") {
                    val name = call.parameters["name"]
                    call.respondJson(body = buildJsonObject {
                        put("service", name)
                        put("status", "unsupported")
                    })
                }
                // Log ring buffer, filtered by ?kind=&level=&limit=.
                get("/api/logs") {
                    val p = call.request.queryParameters
                    call.respondText(
                        LogStore.logsJson(
                            kind = p["kind"],
                            level = p["level"],
                            limit = p["limit"]?.toIntOrNull() ?: 200,
                        ),
                        ContentType.Application.Json,
                    )
                }
                get("/api/commands") {
                    call.respondText(CommandHandler.commandListJson(), ContentType.Application.Json)
                }
                // Engine config persisted to prefs and applied live.
                get("/api/config") { call.respondJson(body = StatusPayloads.config()) }
                put("/api/config") {
                    val body = call.bodyJson()
                    if (body == null) {
                        call.respondText("invalid JSON body", status = HttpStatusCode.BadRequest)
                        return@put
                    }
                    StatusPayloads.applyConfig(body)
                    call.respondJson(body = buildJsonObject { put("status", "saved") })
                }
                // MAVLink frames seen per port, for diagnosing a dead link.
                get("/api/mavlink/ports") { call.respondJson(body = MavlinkProbe.portsJson()) }

                get("/api/video") { call.respondJson(body = StatusPayloads.video()) }
                // Acknowledged but unsupported.
                get("/api/video/cameras") { call.respondJson(body = buildJsonObject { put("command", "/api/video/cameras"); put("status", "unsupported") }) }
                post("/api/video/camera/switch") { call.respondJson(body = buildJsonObject { put("command", "/api/video/camera/switch"); put("status", "unsupported") }) }
                post("/api/video/power") { call.respondJson(body = buildJsonObject { put("command", "/api/video/power"); put("status", "unsupported") }) }
                // Composite-mode selector.
                post("/api/video/composite") {
                    val mode = call.bodyJson()?.get("mode")?.jsonPrimitive?.contentOrNull
                    if (mode != "merged" && mode != "dual" && mode != "raw" && mode != "phone" && mode != "stream1") {
                        call.respondText("mode must be merged|dual|raw|phone|stream1", status = HttpStatusCode.BadRequest)
                        return@post
                    }
                    StatusPayloads.setCompositeMode(mode)
                    call.respondJson(body = buildJsonObject { put("status", "saved"); put("composite_mode", mode) })
                }
                get("/api/vision/models") {
                    call.respondJson(body = buildJsonObject { put("models", ModelZoo.statusAll(appContext)) })
                }
                get("/api/vision/models/{id}/status") {
                    val id = call.parameters["id"]
                    val model = id?.let { ModelZoo.find(it) }
                    if (model == null) {
                        call.respondText("unknown_model", status = HttpStatusCode.NotFound)
                        return@get
                    }
                    call.respondJson(body = ModelZoo.status(appContext, model))
                }
                // Starts a model download and returns immediately.
                post("/api/vision/models/{id}/download") {
                    val id = call.parameters["id"]
                    val model = id?.let { ModelZoo.find(it) }
                    if (model == null) {
                        call.respondText("unknown_model", status = HttpStatusCode.NotFound)
                        return@post
                    }
                    ModelZoo.startDownload(appContext, model)
                    call.respondJson(HttpStatusCode.Accepted, buildJsonObject { put("status", "accepted") })
                }
                // Stores an uploaded model and returns its SHA-256.
                post("/api/vision/models/upload") {
                    val id = call.request.queryParameters["id"]
                    val model = id?.let { ModelZoo.find(it) }
                    if (model == null) {
                        call.respondText("unknown_model", status = HttpStatusCode.NotFound)
                        return@post
                    }
                    val bytes = call.receive<ByteArray>()
                    val sha = ModelZoo.saveUpload(appContext, model, bytes)
                    if (sha == null) {
                        call.respondText("download error", status = HttpStatusCode.BadRequest)
                        return@post
                    }
                    call.respondJson(body = buildJsonObject { put("sha256", sha) })
                }
                // Detector settings for a stream.
                put("/api/vision/detector") {
                    val body = call.bodyJson()
                    val streamName = body?.get("stream_name")?.jsonPrimitive?.contentOrNull
                    if (streamName.isNullOrEmpty()) {
                        call.respondText("stream_name required", status = HttpStatusCode.BadRequest)
                        return@put
                    }
                    val minConfidence = body?.get("min_confidence")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.35
                    val classes = body?.get("classes")?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: listOf<String>()
                    PhotoCarrier.latest = PhotoDetectorConfig(streamName = streamName, minConfidence = minConfidence, classes = classes)
                    PhotoCarrier.applyLatest()
                    call.respondJson(body = buildJsonObject { put("status", "saved"); put("stream_name", streamName) })
                }
                // Live on-device detections, for clients negotiating the ticket subprotocol.
                webSocket("/api/vision/detections/ws", "zalsatra-ws-ticket") {
                    serveDetections(this)
                }
                webSocket("/api/vision/detections/ws") {
                    serveDetections(this)
                }
                get("/api/peripherals") { call.respondJson(body = Peripherals.peersJson()) }
                post("/api/peripherals/scan") { call.respondJson(body = Peripherals.scan()) }
                get("/api/fleet/enrollment") { call.respondJson(body = MeshFleet.enrollmentJson()) }
                get("/api/fleet/peers") { call.respondJsonArray(MeshFleet.peersJson()) }

                get("/api/ota") { call.respondJson(body = ota.statusRaw()) }
                post("/api/ota/check") {
                    // Runs in the background; the panel polls GET /api/ota for the result.
                    CoroutineScope(Dispatchers.IO).launch {
                        ota.check(appContext)
                    }
                    call.respondJson(body = buildJsonObject { put("status", "accepted") })
                }
                post("/api/ota/install") {
                    CoroutineScope(Dispatchers.IO).launch {
                        ota.install(appContext)
                    }
                    call.respondJson(body = buildJsonObject { put("status", "accepted") })
                }
                post("/api/ota/restart") {
                    CoroutineScope(Dispatchers.IO).launch {
                        // Stop the server before the device restarts.
                        stop()
                        OtaManager.restartDevice()
                    }
                    call.respondJson(body = buildJsonObject { put("status", "restarting") })
                }

                post("/api/command") {
                    val body = call.bodyJson()
                    if (body == null) {
                        call.respondText("invalid JSON body", status = HttpStatusCode.BadRequest)
                        return@post
                    }
                    when (val result = commands.command(body)) {
                        null -> call.respondText(
                            "command ${body["command"]?.jsonPrimitive?.contentOrNull} is closed " +
                                "(GREEN gate — walk-approach family parked for hardware verification)",
                            status = HttpStatusCode.Forbidden,
                        )
                        else -> call.respondJson(body = result)
                    }
                }
            }
        }.start(wait = false)
        ServiceRegistry.markRunning("zalsatra-control")
        LogStore.info("control", "listening on :8080")
    }

    fun stop() {
        engine?.stop(500, 1000)
        engine = null
        ServiceRegistry.markStopped("zalsatra-control")
    }

    /**
     * Streams the [VisionEngine] detections to one WebSocket client; closes the socket when no
     * vision engine is available.
     */
    private suspend fun serveDetections(session: DefaultWebSocketServerSession) {
        val engine = vision
        if (engine == null) {
            session.close(CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "vision engine unavailable"))
            return
        }
        LogStore.info("vision", "detections client connected")
        try {
            coroutineScope {
                // Drop frames a slow client cannot keep up with.
                engine.flow.conflate().collect { session.send(it.toString()) }
            }
        } catch (e: Exception) {
            // A client going away ends the stream; that is not an error.
        } finally {
            LogStore.info("vision", "detections client disconnected")
        }
    }

    private fun pairPageHtml(): String {
        val name = escapeHtml(StatusPayloads.agentName())
        val body = if (!StatusPayloads.isClaimable()) {
            "<p class=\"muted\">This device is already paired. Unpair it in Mission Control to move it.</p>"
        } else if (AgentState.claimUrl.isEmpty()) {
            "<p class=\"muted\">Waiting for a cloud connection. Once this device reaches Mission Control, its claim QR appears here \u2014 scanning it is the whole pairing flow. Check the device's internet/cloud settings if this message persists.</p>"
        } else {
            val url = AgentState.claimUrl
            "<div class=\"qr\">" + Qr.svg(url, 260) +
                "</div><p class=\"muted\">Scan with your phone, or open this link where you're signed in to Mission Control:</p><p><a href=\"" +
                escapeHtml(url) + "\">" + escapeHtml(url) + "</a></p>"
        }
        return "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Pair " +
            name +
            "</title><style>*{box-sizing:border-box}body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0b0f14;color:#e6edf3;font:15px/1.5 system-ui,sans-serif;padding:24px}.card{max-width:360px;width:100%;text-align:center;background:#131a22;border:1px solid #223;border-radius:14px;padding:28px 24px}h1{font-size:17px;margin:0 0 4px}.dev{color:#7d8998;font-size:13px;margin:0 0 20px}.qr{background:#fff;display:inline-block;padding:12px;border-radius:10px;line-height:0}.muted{color:#9aa7b4;font-size:13px;margin:18px 0 6px}a{color:#4c9ffe;word-break:break-all;font-size:12px}b{color:#e6edf3;letter-spacing:2px}</style></head><body><div class=\"card\"><h1>Add this device</h1><p class=\"dev\">" +
            name + "</p>" + body + "</div></body></html>"
    }

    private fun escapeHtml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** The request body as a JSON object, or null when it is missing or not a JSON object. */
    private suspend fun ApplicationCall.bodyJson(): JsonObject? =
        runCatching { json.parseToJsonElement(receiveText()).jsonObject }.getOrNull()

    private suspend fun ApplicationCall.respondJson(status: HttpStatusCode = HttpStatusCode.OK, body: JsonObject) {
        respondText(body.toString(), ContentType.Application.Json, status)
    }

    private suspend fun ApplicationCall.respondJsonArray(body: JsonArray) {
        respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.OK)
    }

    private fun constantTimeEquals(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
}
