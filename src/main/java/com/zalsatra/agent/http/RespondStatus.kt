/*
 * Replies with the status JSON that StatusPayloads builds from the app context alone; unlike
 * respondFullStatus, no router is passed.
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.respondStatus(server: ControlServer) {
    with(server) {
        call.respondJson(body = StatusPayloads.status(server.appContext))
    }
}
