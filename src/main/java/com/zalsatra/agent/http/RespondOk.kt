/*
 * Replies with the JSON body {"ok": true} through the server's respondJson. The status argument is
 * not passed, so respondJson's default status applies.
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PipelineContext<Unit, ApplicationCall>.respondOk(server: ControlServer) {
    with(server) {
        call.respondJson(body = buildJsonObject {
            put("ok", true)
        })
    }
}
