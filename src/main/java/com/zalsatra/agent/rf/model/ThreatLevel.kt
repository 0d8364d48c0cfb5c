/*
 * Lists the same three tiers used as strings in overallThreatLevel.
 */
package com.zalsatra.agent.rf.model

enum class ThreatLevel {
    CLEAR,
    ELEVATED,
    CRITICAL
}
