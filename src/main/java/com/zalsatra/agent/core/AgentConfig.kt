/*
 * Holds the agent's settings as one immutable JSON tree in memory, loaded at init from config.json
 * in app-private storage, back-filled with defaults and baked cloud endpoints, then written back
 * once. Reads split a dot path and walk the current tree, while writes rebuild the whole path into
 * a new tree and swap the volatile root under a lock, so readers always see a complete snapshot.
 * init must run before set, because file is lateinit. set coerces string values, persists, then
 * notifies listeners with the changed path.
 */
package com.zalsatra.agent.core

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import java.io.File

/**
 * A persistent JSON configuration document (`config.json` in app-private storage).
 * Dot-notation paths (`mavlink.tcp_host`) address nested keys. Edits via [set]
 * persist immediately and notify [onChange] listeners by path.
 */
object AgentConfig {

    private const val BAKED_CONVEX_URL = "https://convex-site.agent-cloud.example"
    private const val BAKED_MQTT_URL = "ssl://mqtt.agent-cloud.example:8883"

    private lateinit var file: File
    /**
     * Pretty printing keeps the saved config.json indented.
     */
    private val json = Json { prettyPrint = true }

    /**
     * Volatile because setPath replaces the whole object, and getters read it without taking the
     * lock.
     */
    @Volatile
    private var root: JsonObject = JsonObject(emptyMap())

    /**
     * Guarded by synchronizing on the list itself, both in onChange and when set takes its
     * snapshot.
     */
    private val listeners = mutableListOf<(String) -> Unit>()

    /** Defaults back-filled into the document on [init]. */
    private val defaults: Map<String, JsonElement> = mapOf(
        "agent.name" to JsonPrimitive(""),
        "mavlink.source" to JsonPrimitive("auto"),
        "mavlink.baud_rate" to JsonPrimitive(115_200),
        "mavlink.tcp_host" to JsonPrimitive(""),
        "mavlink.tcp_port" to JsonPrimitive(5760),
        "mavlink.udp_port" to JsonPrimitive(14550),
        "mavlink.system_id" to JsonPrimitive(250),

        // Cloud endpoints; self-hosted mode is on when a baked-in endpoint is present.
        "server.mode" to JsonPrimitive(if (BAKED_CONVEX_URL.isNotEmpty()) "self_hosted" else "disabled"),
        "server.convex_url" to JsonPrimitive(BAKED_CONVEX_URL),
        "server.mqtt_url" to JsonPrimitive(BAKED_MQTT_URL),

        "ota.manifest_url" to JsonPrimitive(""),
    )

    fun init(context: Context) {
        file = File(context.filesDir, "config.json")
        root = if (file.exists()) {
            // An unreadable file or one whose top level is not an object falls back to an empty
            // document, so the persist below overwrites it with defaults.
            runCatching { json.parseToJsonElement(file.readText()).jsonObject }
                .getOrElse { JsonObject(emptyMap()) }
        } else JsonObject(emptyMap())

        // Back-fill any default the existing config.json didn't carry.
        defaults.forEach { (path, value) ->
            if (getElement(path) == null) setPath(path, value, persist = false)
        }
        // Runs after the back-fill, so it only changes values a stored file already held as empty
        // strings; for example an empty convex_url with mode "disabled" becomes the baked URL with
        // mode "self_hosted".
        adoptBakedCloudEndpoints()
        // A single write covers every change made above with persist = false.
        persist()
    }

    /**
     * Adopt the baked-in cloud endpoints into any field still empty, never overriding
     * a set value, and turn on self-hosted mode when it is still at its disabled
     * default.
     */
    private fun adoptBakedCloudEndpoints() {
        val baked = BAKED_CONVEX_URL
        if (baked.isEmpty()) return
        if (getString("server.convex_url").isEmpty()) {
            setPath("server.convex_url", JsonPrimitive(baked), persist = false)
            if (getString("server.mode", "disabled") == "disabled") {
                setPath("server.mode", JsonPrimitive("self_hosted"), persist = false)
            }
        }
        val mqtt = BAKED_MQTT_URL
        if (mqtt.isNotEmpty() && getString("server.mqtt_url").isEmpty()) {
            setPath("server.mqtt_url", JsonPrimitive(mqtt), persist = false)
        }
    }

    fun onChange(listener: (String) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun document(): JsonObject = root

    /**
     * Any primitive yields its text content, so a stored number 5760 comes back as "5760".
     */
    fun getString(path: String, default: String = ""): String =
        (getElement(path) as? JsonPrimitive)?.content ?: default

    fun getInt(path: String, default: Int): Int =
        (getElement(path) as? JsonPrimitive)?.intOrNull ?: default

    fun getBool(path: String, default: Boolean = false): Boolean =
        (getElement(path) as? JsonPrimitive)?.booleanOrNull ?: default

    /**
     * Set a value by dot-path, coerce JSON strings to bool/long/double where they parse
     * cleanly, persist, and invoke change listeners with the path.
     */
    fun set(path: String, rawValue: JsonElement) {
        val value = coerce(rawValue)
        setPath(path, value, persist = true)
        // Copying the list lets listeners run outside the lock, and a listener may call onChange
        // without disturbing the iteration.
        val listenersSnapshot = synchronized(listeners) { listeners.toList() }
        listenersSnapshot.forEach { it(path) }
    }

    private fun coerce(value: JsonElement): JsonElement {
        // Objects, arrays, numbers and booleans pass through unchanged.
        if (value !is JsonPrimitive || !value.isString) return value
        val s = value.content
        return when {
            // The match ignores case, so "TRUE" becomes true.
            s.equals("true", true) -> JsonPrimitive(true)
            s.equals("false", true) -> JsonPrimitive(false)
            // Longs are tried before doubles: "42" becomes the long 42, while "4.5" fails the long
            // parse and becomes the double 4.5.
            s.toLongOrNull() != null -> JsonPrimitive(s.toLong())
            s.toDoubleOrNull() != null -> JsonPrimitive(s.toDouble())
            else -> value
        }
    }

    private fun getElement(path: String): JsonElement? {
        var cur: JsonElement = root
        // For example, "mavlink.tcp_port" reads root["mavlink"]["tcp_port"]; a missing segment or
        // a non-object in the middle yields null.
        for (seg in path.split('.')) {
            cur = (cur as? JsonObject)?.get(seg) ?: return null
        }
        return cur
    }

    /**
     * Locks the AgentConfig object, so concurrent writers cannot lose each other's rebuilt trees;
     * persist takes the same reentrant lock.
     */
    @Synchronized
    private fun setPath(path: String, value: JsonElement, persist: Boolean) {
        val segs = path.split('.')
        root = rebuild(segs, value, root, 0)
        if (persist) persist()
    }

    private fun rebuild(segs: List<String>, value: JsonElement, obj: JsonObject, depth: Int): JsonObject =
        buildJsonObject {
            // Copies every sibling except the target key, which is then re-added last.
            obj.forEach { (k, v) -> if (k != segs[depth]) put(k, v) }
            if (depth == segs.size - 1) {
                put(segs[depth], value)
            } else {
                // A non-object at an intermediate segment is replaced, so setting "a.b" on {"a":1}
                // gives {"a":{"b":value}}.
                val child = obj[segs[depth]] as? JsonObject ?: JsonObject(emptyMap())
                put(segs[depth], rebuild(segs, value, child, depth + 1))
            }
        }

    @Synchronized
    private fun persist() {
        // A failed write is only logged, and the in-memory change stays in effect.
        runCatching { file.writeText(json.encodeToString(JsonObject.serializer(), root)) }
            .onFailure { LogStore.warn("config", "config.json not saved: ${it.message}") }
    }
}
