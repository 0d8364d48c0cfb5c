/*
 * Answers a request with the whole agent configuration document from AgentConfig, sent as JSON
 * through the control server's response helper.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.core.AgentConfig

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.configDocument(server: ControlServer) {
    with(server) {
        call.respondJson(body = AgentConfig.document())
    }
}
