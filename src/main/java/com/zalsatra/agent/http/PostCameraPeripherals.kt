package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

// POST to the peripherals path changes nothing and simply returns the
// current camera list.
internal suspend fun ControlServer.postCameraPeripherals(pipeline: PipelineContext<Unit, ApplicationCall>) {
    // The request body is never read, so any submitted payload has no effect.
    pipeline.context.respondJsonArray(StatusPayloads.cameraPeripherals())
}
