/*
 * Restarts the service given by the call's name parameter through ServiceRegistry, and reports
 * success or failure as a command result.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.core.ServiceRegistry

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.restartService(server: ControlServer) {
    // A missing name becomes the empty string, which is still passed to restart.
    val name = call.parameters["name"].orEmpty()
    val ok = ServiceRegistry.restart(name)
    with(server) {
        call.respondJson(
            body = StatusPayloads.commandResult(
                ok,
                if (ok) "$name restarted" else "unknown service: $name",
            ),
        )
    }
}
