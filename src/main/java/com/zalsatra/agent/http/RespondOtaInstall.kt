package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun ControlServer.respondOtaInstall(pipeline: PipelineContext<Unit, ApplicationCall>) {
    // Install is called before the status is read for the response.
    ota.install()
    with(pipeline) { call.respondJson(ota.statusJson()) }
}
