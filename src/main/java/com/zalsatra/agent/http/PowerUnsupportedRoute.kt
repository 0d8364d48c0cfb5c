/*
 * Answers a power request with a failed command result stating that system power actions are not
 * supported on Android.
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.powerUnsupported(server: ControlServer) {
    with(server) {
        call.respondJson(
            body = StatusPayloads.commandResult(
                false,
                "system power actions are not supported on Android",
            ),
        )
    }
}
