package com.zalsatra.agent.http

import com.zalsatra.agent.vision.VisionModels

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

// Responds with the status of the vision model named by the `id` path parameter.

internal suspend fun PipelineContext<Unit, ApplicationCall>.visionStatus(server: ControlServer) {
    // A missing id becomes an empty string rather than a 400, leaving VisionModels to answer it.
    val id = context.parameters["id"] ?: ""
    val status = VisionModels.statusResponse(server.appContext, id)
    // An id that is neither the built-in nor an uploaded model is unknown: 404.
    server.respondJson(context, if (status["installed"].toString() == "true") HttpStatusCode.OK else HttpStatusCode.NotFound, status)
}
