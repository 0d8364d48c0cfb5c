/*
 * Answers a request with the camera peripheral list from StatusPayloads, sent as a JSON array.
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

internal suspend fun ControlServer.getCameraPeripherals(pipeline: PipelineContext<Unit, ApplicationCall>) {
    pipeline.context.respondJsonArray(StatusPayloads.cameraPeripherals())
}
