/*
 * Revokes device ownership: answers 409 not_paired when AgentIdentity reports no owner, otherwise
 * calls AgentIdentity.unpair, logs under the pairing tag and returns a success command result.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.LogStore

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Revoke ownership.
 *  The current API key is rotated.  Any future claim is a fresh one. */
internal suspend fun ControlServer.unpairDevice(post: PipelineContext<Unit, ApplicationCall>) {
    // Unpairing an unpaired device is rejected rather than treated as a no-op, so
    // AgentIdentity.unpair is not called in that case.
    if (!AgentIdentity.paired) {
        post.call.respondJson(HttpStatusCode.Conflict, buildJsonObject {
            put("error", "not_paired")
        })
        return
    }
    AgentIdentity.unpair()
    LogStore.info("pairing", "unpaired; api key rotated")
    post.call.respondJson(HttpStatusCode.OK,
        StatusPayloads.commandResult(true, "unpaired"))
}
