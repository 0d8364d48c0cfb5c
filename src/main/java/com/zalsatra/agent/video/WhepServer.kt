/*
 * Serves WHEP signalling over an embedded Ktor CIO server, turning each SDP offer into a session
 * on the shared VideoPipeline and returning its SDP answer. A POST is checked in this order: the
 * pipeline is running, the feed exists, and the body looks like SDP. Only then does
 * createWhepSession run, and its session id becomes the Location path that a client later DELETEs
 * to end the session through closeSession.
 */
package com.zalsatra.agent.video

import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ServiceRegistry

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.post
import io.ktor.server.routing.routing

/**
 * A small WHEP endpoint — one HTTP port (8889), many feeds:
 *
 *   POST   /{feedId}/whep  — offer → 201 + answer + `Location: /{feedId}/whep/<sessionId>`
 *   DELETE /{feedId}/whep/<sessionId> — tear a session down
 *
 * CORS is open to any host (`anyHost()`) so browser clients can post offers.
 * The client offers, the agent answers.
 */
class WhepServer(private val pipeline: VideoPipeline) {

    /**
     * Holds the running server so stop() can shut it down; it is null before start() and after
     * stop().
     */
    private var engine: ApplicationEngine? = null
    private val sdp = ContentType("application", "sdp")

    fun start() {
        engine = embeddedServer(CIO, port = VideoRuntime.WHEP_PORT) {
            install(CORS) {
                anyHost()
                allowHeader("Content-Type")
                allowMethod(HttpMethod.Post)
                allowMethod(HttpMethod.Delete)
                allowMethod(HttpMethod.Options)
                // WHEP is POST with an SDP body, which is not a "simple" content type.
                allowNonSimpleContentTypes = true
                exposeHeader("Location")
            }

            routing {
                post("/{feedId}/whep") {
                    val feedId = call.parameters["feedId"] ?: "main"
                    if (!pipeline.isRunning) {
                        call.respondText("video pipeline not running", status = HttpStatusCode.NotFound)
                        return@post
                    }
                    if (!pipeline.hasFeed(feedId)) {
                        call.respondText("no such feed: $feedId", status = HttpStatusCode.NotFound)
                        return@post
                    }

                    // Normalises the body before the check: trim drops leading blank lines so the
                    // v=0 test sees the first SDP line, and CRLF becomes LF with one trailing
                    // newline, e.g. "v=0\r\no=x\r\n\r\n" becomes "v=0\no=x\n".
                    val offer = call.receiveText().trim().replace("\r\n", "\n") + "\n"
                    if (!offer.startsWith("v=0")) {
                        call.respondText("expected SDP offer", status = HttpStatusCode.BadRequest)
                        return@post
                    }

                    // Any exception from session creation is logged and answered with 503, with
                    // its message as the body when there is one.
                    try {
                        val (sessionId, answer) = pipeline.createWhepSession(feedId, offer)
                        // The DELETE route below parses this path back into feedId and id, and
                        // CORS exposes the header so browser scripts can read it.
                        call.response.headers.append("Location", "/$feedId/whep/$sessionId")
                        call.respondText(answer, sdp, HttpStatusCode.Created)
                    } catch (e: Exception) {
                        LogStore.warn("video", "whep offer on '$feedId' failed: ${e.message}")
                        call.respondText(e.message ?: "session failed", status = HttpStatusCode.ServiceUnavailable)
                    }
                }

                delete("/{feedId}/whep/{id}") {
                    val feedId = call.parameters["feedId"] ?: "main"
                    val id = call.parameters["id"] ?: ""
                    // The boolean from closeSession picks the status: true gives 200 and false
                    // gives 404, both with an empty body.
                    val ok = pipeline.closeSession(feedId, id)
                    call.respondText(
                        "",
                        status = if (ok) HttpStatusCode.OK else HttpStatusCode.NotFound,
                    )
                }
            }
        }.start(wait = false)

        LogStore.info("video", "WHEP endpoint on :8889/{feed}/whep")
    }

    fun stop() {
        // Stops with a 500 ms grace period and a 1000 ms timeout.
        engine?.stop(500, 1000)
        engine = null
        // Runs even when no engine was started, so the registry is marked stopped on every stop()
        // call.
        ServiceRegistry.markStopped("zalsatra-video")
    }
}
