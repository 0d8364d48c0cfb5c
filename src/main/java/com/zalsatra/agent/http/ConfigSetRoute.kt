/*
 * Applies one configuration change from a JSON request body, logs it, and echoes the key and value
 * back. A missing body, key or value gets a 400 response and changes nothing.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.LogStore

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal suspend fun PipelineContext<Unit, ApplicationCall>.configSet(server: ControlServer) {
    with(server) {
        val body = server.bodyJson(call)
        val key = body?.get("key")?.jsonPrimitive?.content
        // The value may be any JSON element, so an explicit JSON null still passes the check
        // below.
        val value = body?.get("value")
        if (key == null || value == null) {
            call.respondJson(
                status = HttpStatusCode.BadRequest,
                body = buildJsonObject { put("error", "key and value required") },
            )
            return
        }
        AgentConfig.set(key, value)
        // Only the key is logged, not the value.
        LogStore.info("config", "set $key")
        call.respondJson(
            body = buildJsonObject {
                put("status", "ok")
                put("key", key)
                put("value", value)
            },
        )
    }
}
