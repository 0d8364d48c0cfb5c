package com.zalsatra.agent.http

import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.swarm.SwarmMeshRouter

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun ControlServer.respondSwarmStatus(pipeline: PipelineContext<Unit, ApplicationCall>) {
    with(pipeline) {
        call.respondJson(
            buildJsonObject {
                // p2p_active and mesh_port are fixed here; only the peer and LTE fields are read
                // from AgentState per request.
                put("p2p_active", true)
                put("mesh_port", SwarmMeshRouter.MESH_PORT)
                put("peers_count", AgentState.swarmPeersCount)
                put("peers_summary", AgentState.swarmPeersSummary)
                put("lte_gateway_active", AgentState.swarmLteActive)
            }
        )
    }
}
