/*
 * Answers enrollment queries with a fixed JSON object; neither the request nor device state is
 * read.
 */
package com.zalsatra.agent.http

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Always reports not enrolled.
internal suspend fun ControlServer.getEnrollmentStatus(pipeline: PipelineContext<Unit, ApplicationCall>) {
    // The reply is HTTP 200 regardless, so callers must read the flag rather than the status code.
    pipeline.context.respondJson(HttpStatusCode.OK, buildJsonObject {
        put("enrolled", false)
    })
}
