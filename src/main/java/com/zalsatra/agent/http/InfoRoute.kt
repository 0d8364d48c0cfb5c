package com.zalsatra.agent.http

import com.zalsatra.agent.core.AgentState

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PipelineContext<Unit, ApplicationCall>.info(server: ControlServer) {
    with(server) {
        call.respondJson(
            body = buildJsonObject {
                // Both version strings are fixed here rather than derived at runtime.
                put("api_version", "1")
                put("agent_version", "0.1.0")
                // Each capability is added to the array as a JSON string.
                put(
                    "capabilities",
                    buildJsonArray { AgentState.CAPABILITIES.forEach { add(JsonPrimitive(it)) } },
                )
            },
        )
    }
}
