/*
 * Replies with the telemetry JSON that StatusPayloads builds from the server's router, sent
 * through the server's respondJson helper.
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.respondTelemetry(server: ControlServer) {
    with(server) {
        call.respondJson(body = StatusPayloads.telemetry(server.router))
    }
}
