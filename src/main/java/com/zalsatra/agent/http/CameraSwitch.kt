/*
 * Handles a camera-switch request: it reads the JSON body, turns the device path into a camera id,
 * picks the target feed, asks the server's video pipeline to switch it and reports the outcome as
 * JSON.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.video.VideoRuntime

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Switches the camera backing a feed; without a feed_id, non-primary roles target the first non-primary feed. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.cameraSwitch(server: ControlServer) {
    val body = server.bodyJson(context)
    val devicePath = body?.get("device_path")?.jsonPrimitive?.content
    if (devicePath == null) {
        server.respondJson(context, HttpStatusCode.BadRequest, buildJsonObject { put("error", "device_path required") })
        return
    }
    // A path like "camera2:1" yields "1"; a path without that prefix is passed through unchanged.
    val cameraId = devicePath.removePrefix("camera2:")
    // An explicit feed_id wins over role; with feeds main (primary) and rear, role "secondary"
    // resolves to "rear", and with no non-primary feed it falls back to "main".
    val feedId = body?.get("feed_id")?.jsonPrimitive?.content
        ?: body?.get("role")?.jsonPrimitive?.content.let { role ->
            if (role == null || role == "primary") "main"
            else VideoRuntime.feeds.firstOrNull { !it.primary }?.feedId ?: "main"
        }
    // With no video pipeline the switch counts as failed.
    val ok = server.videoPipeline?.switchCamera(feedId, cameraId) ?: false
    server.respondJson(
        context,
        body = buildJsonObject {
            put("ok", ok)
            put("restarting", false)
            if (!ok) put("error", "unknown feed or camera")
        }
    )
}
