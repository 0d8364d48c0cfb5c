/*
 * Answers a vision-model listing request with the JSON that VisionModels builds from the server's
 * app context.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.vision.VisionModels

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

// Responds with the list of vision models.

internal suspend fun PipelineContext<Unit, ApplicationCall>.visionList(server: ControlServer) {
    server.respondJson(context, body = VisionModels.listResponse(server.appContext))
}
