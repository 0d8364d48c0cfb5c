/*
 * Ktor handler that replies with the JSON that StatusPayloads.video builds from the server's
 * appContext.
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

/** Responds with the video status. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.videoStatus(server: ControlServer) {
    server.respondJson(context, body = StatusPayloads.video(server.appContext))
}
