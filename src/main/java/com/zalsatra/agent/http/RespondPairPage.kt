package com.zalsatra.agent.http

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

internal suspend fun ControlServer.respondPairPage(pipeline: PipelineContext<Unit, ApplicationCall>) {
    with(pipeline) {
        // Serves the pairing page as HTML with an explicit 200, unlike the JSON endpoints.
        call.respondText(pairPageHtml(), ContentType.Text.Html, HttpStatusCode.OK)
    }
}
