/*
 * Pipeline interceptor that demands the X-Zalsatra-Key header once the agent is paired or
 * cloud-claimed. CORS preflight OPTIONS requests and public paths skip the check. A missing or
 * mismatched key gets a 401 JSON error.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.core.AgentIdentity
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PipelineContext<Unit, ApplicationCall>.enforceApiKey(server: ControlServer) {
    val isPreflight = context.request.local.method == HttpMethod.Options
    if (isPreflight) return
    // The query string is dropped so that /status?x=1 matches a public path /status.
    val path = context.request.local.uri.substringBefore('?')
    val isPublic = path in server.publicPaths
    if ((AgentIdentity.paired || AgentIdentity.cloudClaimed) && !isPublic) {
        val key = context.request.headers["X-Zalsatra-Key"]
        if (key == null || !server.constantTimeEquals(key, AgentIdentity.apiKey)) {
            with(server) {
                call.respondJson(HttpStatusCode.Unauthorized, buildJsonObject { put("error", "unauthorized") })
            }
            // finish() stops the later pipeline phases, so the route handler does not run after
            // the 401.
            finish()
            return
        }
    }
}
