/*
 * Replies with StatusPayloads.system(), which takes no server state; the ControlServer is used
 * only to reach respondJson.
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.respondSystem(server: ControlServer) {
    with(server) {
        call.respondJson(body = StatusPayloads.system())
    }
}
