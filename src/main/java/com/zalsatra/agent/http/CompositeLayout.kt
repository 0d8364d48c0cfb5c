/*
 * Checks a requested composite layout from the JSON body, writes it to the agent config under
 * video.composite and echoes it back in the response.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.core.AgentConfig

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Stores the requested composite layout ("off" when missing) after checking it against the known layouts. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.compositeLayout(server: ControlServer) {
    val body = server.bodyJson(context)
    // A missing body or layout key yields "off", so an empty request turns compositing off.
    val requested = body?.get("layout")?.jsonPrimitive?.content ?: "off"
    // Any other value, such as "grid", gets 400 and leaves the config unchanged.
    if (requested !in setOf("off", "side_by_side", "stacked")) {
        server.respondJson(context, HttpStatusCode.BadRequest, buildJsonObject { put("error", "bad layout") })
        return
    }
    // Nothing here restarts video; the stored value is left for whatever reads the config.
    AgentConfig.set("video.composite", JsonPrimitive(requested))
    server.respondJson(
        context,
        body = buildJsonObject {
            put("ok", true)
            put("layout", requested)
        }
    )
}
