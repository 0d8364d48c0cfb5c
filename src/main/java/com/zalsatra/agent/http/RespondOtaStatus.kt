package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

/**
 * Reports the current OTA status without triggering a check or install.
 */
internal suspend fun ControlServer.respondOtaStatus(pipeline: PipelineContext<Unit, ApplicationCall>) {
    with(pipeline) { call.respondJson(ota.statusJson()) }
}
