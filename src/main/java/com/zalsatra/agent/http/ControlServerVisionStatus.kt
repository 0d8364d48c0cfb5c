package com.zalsatra.agent.http

import com.zalsatra.agent.vision.VisionModels

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

// Responds with the status of the vision model named by the `id` path parameter.

internal suspend fun PipelineContext<Unit, ApplicationCall>.visionStatus(server: ControlServer) {
    // A missing id becomes an empty string rather than a 400, leaving VisionModels to answer it.
    val id = context.parameters["id"] ?: ""
    server.respondJson(context, body = VisionModels.statusResponse(server.appContext, id))
}
