package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun ControlServer.respondPairingInfo(pipeline: PipelineContext<Unit, ApplicationCall>) {
    with(pipeline) {
        // Pairing info is built from the application context, not from request data.
        call.respondJson(
            StatusPayloads.pairingInfo(
                context = appContext,
            )
        )
    }
}
