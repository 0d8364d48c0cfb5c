package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.buildJsonArray

// Stub list endpoint: always returns an empty array.
internal suspend fun ControlServer.getFleetPeers(pipeline: PipelineContext<Unit, ApplicationCall>) {
    // Nothing from the request is read, so every caller receives the same empty array.
    pipeline.context.respondJsonArray(buildJsonArray { })
}
