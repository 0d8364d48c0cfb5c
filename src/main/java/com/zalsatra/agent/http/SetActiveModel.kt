/*
 * Reads the JSON request body, takes its model_id and asks VisionModels to make that model active,
 * answering 400 when the id is absent or the switch fails and 200 when it succeeds.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.vision.VisionModels

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Sets the active on-device vision model named by "model_id" in the request body.
 */
internal suspend fun ControlServer.setActiveModel(pipeline: PipelineContext<Unit, ApplicationCall>) {
    val call = pipeline.context
    val body = call.bodyJson()
    // A missing body or an absent model_id key leaves modelId null, which leads to the 400 reply
    // below.
    val modelId = body?.get("model_id")?.jsonPrimitive?.content
    if (modelId == null) {
        call.respondJson(
            HttpStatusCode.BadRequest,
            buildJsonObject {
                put("status", "error")
                put("message", "model_id required")
            },
        )
        return
    }
    // The detail message is returned in both outcomes, while model_id is echoed back only on
    // success.
    val (ok, detail) = VisionModels.setActive(appContext, modelId)
    call.respondJson(
        if (ok) HttpStatusCode.OK else HttpStatusCode.BadRequest,
        buildJsonObject {
            put("status", if (ok) "ok" else "error")
            put("message", detail)
            if (ok) put("model_id", modelId)
        },
    )
}
