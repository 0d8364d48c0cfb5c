package com.zalsatra.agent.http

import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.LogStore

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Open pairing — any client may claim an unpaired device.
 *  Returns the device's API key on first claim, or on re-claim by
 *  the same user. */
internal suspend fun ControlServer.pairClaim(post: PipelineContext<Unit, ApplicationCall>) {
    val body = post.call.bodyJson()
    val userId = body?.get("user_id")?.jsonPrimitive?.content
    if (userId.isNullOrEmpty()) {
        post.call.respondJson(HttpStatusCode.BadRequest, buildJsonObject {
            put("error", "user_id required")
        })
        return
    }
    // Cloud-claimed devices may only be (re)claimed by a client
    // that presents the device's API key. Open pairing stays
    // closed to them.
    if (AgentIdentity.cloudClaimed) {
        val offered = post.call.request.headers["X-Zalsatra-Key"]
        if (offered == null || !constantTimeEquals(offered, AgentIdentity.apiKey)) {
            post.call.respondJson(HttpStatusCode.Conflict, buildJsonObject {
                put("error", "cloud_claimed")
                put("message", "This device belongs to an organization. " +
                    "Sign in to Mission Control with access to it, or release it there first.")
            })
            return
        }
        // Fall through: the caller holds our key, so the regular
        // ownership check and claim below apply.
    }
    // Already owned by SOMEONE else → refuse. Same owner re-claims.
    if (AgentIdentity.paired && AgentIdentity.ownerId != userId) {
        post.call.respondJson(HttpStatusCode.Conflict, buildJsonObject {
            put("error", "already_paired")
        })
        return
    }
    val reclaim = AgentIdentity.paired
    val key = AgentIdentity.claim(userId)
    LogStore.info("pairing", if (reclaim) "re-adopted by $userId" else "claimed by $userId")
    post.call.respondJson(HttpStatusCode.OK, buildJsonObject {
        put("api_key", key)
        put("device_id", AgentIdentity.deviceId)
        put("name", StatusPayloads.agentName())
        put("mdns_host", StatusPayloads.mdnsHost())
    })
}
