package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.respondFullStatus(server: ControlServer) {
    val call = context
    with(server) {
        // Payload is built on each request from app context and router state.
        call.respondJson(body = StatusPayloads.fullStatus(server.appContext, server.router))
    }
}
