package com.zalsatra.agent.http

import io.ktor.server.application.ApplicationCall

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** This agent has no downloadable registry; answers download requests with an error payload. */
internal suspend fun ControlServer.noRegistry(call: ApplicationCall) {
    // Unlike upload errors, no status code is passed; callers must read the "status" field.
    call.respondJson(body = buildJsonObject {
        put("status", "error")
        put("message", "this agent has no downloadable registry; use Upload")
    })
}
