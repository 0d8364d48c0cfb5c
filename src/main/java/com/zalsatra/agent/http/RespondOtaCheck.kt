package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun ControlServer.respondOtaCheck(pipeline: PipelineContext<Unit, ApplicationCall>) {
    // The check is called before the status is read for the response.
    ota.check()
    with(pipeline) { call.respondJson(ota.statusJson()) }
}
