/*
 * Reads the enabled flag from the JSON body, stores it in the agent config under video.enabled and
 * echoes the stored value back.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.core.AgentConfig

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Turns video on or off; a missing or non-boolean `enabled` means on. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.videoEnabled(server: ControlServer) {
    val body = server.bodyJson(context)
    // A body of {"enabled": 1} yields true, since 1 is not a boolean.
    val enabled = body?.get("enabled")?.jsonPrimitive?.booleanOrNull ?: true
    AgentConfig.set("video.enabled", JsonPrimitive(enabled))
    server.respondJson(
        context,
        body = buildJsonObject {
            // Nothing here checks the config write, so ok is true on every call.
            put("ok", true)
            put("enabled", enabled)
        }
    )
}
