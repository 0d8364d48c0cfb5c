/*
 * Pairs a node id with its tentative distance so a priority queue polls the nearest node first.
 */
package com.zalsatra.agent.swarm.routing

data class NodeEntry(val id: String, val dist: Double) : Comparable<NodeEntry> {
    /**
     * Orders by distance only, so equal distances compare as equal whatever the ids.
     */
    override fun compareTo(other: NodeEntry): Int = dist.compareTo(other.dist)
}
