package com.zalsatra.agent

import com.zalsatra.agent.core.LogStore

/**
 * Apply a changed config path.
 *
 * MAVLink/cloud server changes restart that subsystem, `video.*` changes
 * go through [handleVideoConfig], and a detector or org change restarts the agent.
 */
internal suspend fun AgentService.handleConfigChange(path: String) {
    // Only the first matching prefix applies; paths matching none are ignored.
    when {
        path.startsWith("mavlink.") -> {
            // Restart only the FC link.
            LogStore.info("agent", "$path changed; restarting FC link")
            fcLink.restart()
        }
        path.startsWith("server.") -> {
            // Cloud relay only.
            LogStore.info("agent", "$path changed; restarting cloud relay")
            cloud.restart()
        }
        path.startsWith("video.") -> {
            handleVideoConfig(path)
        }
        // Exact match: other vision.* keys fall through to the ignored branch.
        path == "vision.model" -> {
            // Re-launch the agent process so the new detector is loaded.
            LogStore.info("vision", "active detector changed; restarting agent to load it")
            ota.restartAgent()
        }
        // The swarm reads the org config once at its start: a new org restarts the agent.
        path.startsWith("org.") -> ota.restartAgent()
        else -> Unit
    }
}
