/*
 * Checks the requested scope against ticketScopes and, only for a listed scope, returns a
 * WsTickets ticket with its scope and expiry; otherwise it replies 400 with ok set to false.
 */
package com.zalsatra.agent.http

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Mint a short-lived single-use ticket for one WS scope. */
internal suspend fun ControlServer.mintTicket(post: PipelineContext<Unit, ApplicationCall>) {
    val body = post.call.bodyJson()
    val scope = body?.get("scope")?.jsonPrimitive?.content
    // A missing body, a missing scope key and an unlisted scope all fail here, before anything is
    // minted.
    if (scope == null || scope !in ticketScopes) {
        post.call.respondJson(HttpStatusCode.BadRequest, buildJsonObject {
            put("ok", false)
            put("error", "unknown scope")
        })
        return
    }
    // The expiry is in epoch milliseconds, 30 000 ms after minting; the ticket can be redeemed
    // once, and only for this scope.
    val (ticket, expiresAt) = WsTickets.mint(scope)
    post.call.respondJson(HttpStatusCode.OK, buildJsonObject {
        put("ok", true)
        put("ticket", ticket)
        put("scope", scope)
        put("expires_at", expiresAt)
    })
}
