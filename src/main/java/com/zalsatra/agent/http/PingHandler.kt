/*
 * Answers a health check with the server's current epoch time in milliseconds under "pong".
 */
package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Health check status payload. */
internal suspend fun ControlServer.ping(call: ApplicationCall) {
    call.respondJson(body = buildJsonObject { put("pong", System.currentTimeMillis()) })
}
