/*
 * Ktor handler that replies with the JSON built by StatusPayloads.cameras(), sent through the
 * server's respondJson helper.
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

/** Responds with the camera status. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.cameraStatus(server: ControlServer) {
    server.respondJson(context, body = StatusPayloads.cameras())
}
