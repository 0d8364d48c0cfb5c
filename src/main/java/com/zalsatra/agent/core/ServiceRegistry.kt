/*
 * Holds one Entry per service name in a concurrent map. register creates or replaces an entry in
 * the "stopped" state, the mark calls update its volatile fields, and restart runs the stored
 * suspend callback. For unknown names the mark calls do nothing and restart returns false.
 */
package com.zalsatra.agent.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks the named background services the agent runs so they can be
 * listed and restarted.
 */
object ServiceRegistry {
    data class Entry(
        val name: String,
        @Volatile var state: String = "stopped",
        @Volatile var startedAt: Long = 0,
        val category: String = "core",
        val restart: (suspend () -> Unit)? = null,
    )

    private val services = ConcurrentHashMap<String, Entry>()

    fun register(name: String, category: String = "core", restart: (suspend () -> Unit)? = null) {
        /**
         * Registering a name again replaces its entry, which resets state to "stopped" and
         * startedAt to 0.
         */
        services[name] = Entry(name = name, category = category, restart = restart)
    }

    fun markRunning(name: String) {
        services[name]?.apply { state = "running"; startedAt = System.currentTimeMillis() }
    }

    fun markStopped(name: String) {
        services[name]?.state = "stopped"
    }

    fun markFailed(name: String) {
        services[name]?.state = "failed"
    }

    /**
     * The list is sorted by name but holds live entries, so their state can change after it is
     * returned.
     */
    fun all(): List<Entry> = services.values.sortedBy { it.name }

    suspend fun restart(name: String): Boolean {
        val e = services[name] ?: return false
        val fn = e.restart ?: return false
        LogStore.info("services", "restarting $name")
        // State is left unchanged here, and any exception from the callback reaches the caller;
        // true only means the callback ran.
        fn()
        return true
    }
}
