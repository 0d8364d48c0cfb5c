/*
 * Responds with the service list built by StatusPayloads.servicesArray, sent as a bare JSON array.
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.services(server: ControlServer) {
    with(server) {
        call.respondJsonArray(StatusPayloads.servicesArray())
    }
}
