/*
 * Returns stored log entries as a JSON array, filtered by the optional level query parameter and
 * capped by limit.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.core.LogStore

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.buildJsonArray

internal suspend fun PipelineContext<Unit, ApplicationCall>.logs(server: ControlServer) {
    val levelFilter = call.request.queryParameters["level"]
    // A missing or non-numeric limit, such as limit=abc, falls back to 200.
    val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 200
    val arr = buildJsonArray {
        LogStore.query(levelFilter, limit).forEach { add(it) }
    }
    with(server) {
        call.respondJsonArray(arr)
    }
}
