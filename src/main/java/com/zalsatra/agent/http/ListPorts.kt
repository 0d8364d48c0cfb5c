/*
 * Ktor handler that asks fcLink for its serial ports and replies with an object of the form
 * {"ports":[{"path":…,"description":…}]}, with one object per listed entry, in listing order.
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Responds with the serial ports listed by the fcLink, each as path and description. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.listPorts(server: ControlServer) {
    server.respondJson(
        context,
        body = buildJsonObject {
            put("ports", buildJsonArray {
                // Each entry is destructured into two components, so listPorts must return values
                // whose first two components are the path and the description.
                server.fcLink.listPorts().forEach { (path, description) ->
                    add(buildJsonObject {
                        put("path", path)
                        put("description", description)
                    })
                }
            })
        },
    )
}
