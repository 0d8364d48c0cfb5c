/*
 * Answers with the full status JSON that StatusPayloads builds from the server's app context and
 * router; with(server) brings respondJson into scope.
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.respondFullStatus(server: ControlServer) {
    with(server) {
        call.respondJson(body = StatusPayloads.fullStatus(server.appContext, server.router))
    }
}
