/*
 * Ktor handler that replies with a JSON object whose "commands" array holds every entry of
 * server.commands.supported as a JSON primitive, in iteration order.
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/** Responds with the names of the supported commands. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.listCommands(server: ControlServer) {
    server.respondJson(
        context,
        body = buildJsonObject {
            // An empty supported collection still yields the "commands" key with an empty array.
            put("commands", buildJsonArray { server.commands.supported.forEach { add(JsonPrimitive(it)) } })
        },
    )
}
