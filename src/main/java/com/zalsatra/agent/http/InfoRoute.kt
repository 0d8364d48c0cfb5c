/*
 * Reports the agent's API version, agent version and capability list as one JSON object, all read
 * from AgentState.
 */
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
    // with(server) makes server the receiver, so its members such as respondJson can be called
    // directly.
    with(server) {
        call.respondJson(
            body = buildJsonObject {
                // Both version strings are fixed constants rather than derived at runtime.
                put("api_version", AgentState.API_VERSION)
                put("agent_version", AgentState.AGENT_VERSION)
                // Capabilities become a JSON array of primitives, in the order
                // AgentState.CAPABILITIES iterates them.
                put(
                    "capabilities",
                    buildJsonArray { AgentState.CAPABILITIES.forEach { add(JsonPrimitive(it)) } },
                )
            },
        )
    }
}
