package com.zalsatra.agent

import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.SystemStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Samples system stats into AgentState every 2 seconds while the scope is active.
internal suspend fun CoroutineScope.runStatsLoop(stats: SystemStats) {
    while (isActive) {
        AgentState.stats = stats.sample()
        // delay is cancellable, so scope cancellation also ends the loop here.
        delay(2000)
    }
}
