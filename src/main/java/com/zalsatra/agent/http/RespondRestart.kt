package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun ControlServer.respondRestart(pipeline: PipelineContext<Unit, ApplicationCall>) {
    // The reply is sent before restarting, so the client still receives it.
    with(pipeline) { call.respondJson(StatusPayloads.commandResult(true, "agent restarting")) }
    ota.restartAgent()
}
