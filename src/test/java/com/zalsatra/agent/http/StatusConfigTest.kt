/*
 * Checks the agent's status, service, log, command and config HTTP routes against the in-process
 * objects they report on. Each test starts its own agent and reads or changes state through
 * AgentTestKit.http. Where the agent applies a change in the background, the test polls with
 * waitUntil until a route or LogStore shows it. Results are compared with ServiceRegistry,
 * LogStore and config.json in the app's files dir, so the HTTP view and the agent's own state must
 * agree.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.http
import com.zalsatra.agent.AgentTestKit.waitUntil
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusConfigTest {
    private fun get(path: String): JsonObject = Json.parseToJsonElement(http("GET", path).body).jsonObject
    /**
     * Every value is read as its string content, so numbers and booleans are compared as text such
     * as "64.0" or "true".
     */
    private fun JsonObject.s(key: String) = this[key]!!.jsonPrimitive.content

    /** Status, full status, telemetry and system (the stats loop's numbers); power actions unsupported. */
    @Test
    fun statusRoutesReport() {
        val agent = AgentTestKit.startAgent()
        try {
            // Status and ping must report the same device id.
            assertEquals(get("/api/ping").s("device_id"), get("/api/status").s("device_id"))
            val full = get("/api/status/full")
            for (k in listOf("hardware_profile", "swarm_time_sync", "services", "telemetry")) assertTrue(k, k in full)
            assertTrue("armed" in get("/api/telemetry"))
            // The device's RAM (8 GiB, 2 free) and storage (64 GiB, 16 free), as the stats loop read them.
            assertTrue(waitUntil(5_000) { get("/api/system").s("disk_total_gb") == "64.0" })
            val system = get("/api/system")
            // Derived from the device totals: 8 GiB is 8192.0 MB, and 2 free leaves 6 used, or
            // 75%; a 64 GiB disk with 16 free leaves 48.0 used, also 75%.
            assertEquals(listOf("8192.0", "75.0", "48.0", "75.0"), listOf("memory_total_mb", "memory_percent", "disk_used_gb", "disk_percent").map { system.s(it) })
            // A power action answers in the body with success false and a not-supported message,
            // not with an HTTP error.
            val power = Json.parseToJsonElement(http("POST", "/api/system", """{"action":"reboot"}""").body).jsonObject
            assertEquals("false", power.s("success"))
            assertTrue(power.s("message").contains("not supported"))
        } finally {
            agent.destroy()
        }
    }

    /** Every registered service is listed; a restart runs its restart; an unknown name is refused. */
    @Test
    fun servicesListAndRestart() {
        val agent = AgentTestKit.startAgent()
        try {
            // The camera stack starts in the background; list once it is up so both reads agree.
            assertTrue(AgentTestKit.waitUntil { ServiceRegistry.all().any { it.name == "zalsatra-vision" && it.state == "running" } })
            val listed = Json.parseToJsonElement(http("GET", "/api/services").body).jsonArray
                .associate { it.jsonObject.s("name") to it.jsonObject.s("state") }
            assertEquals(ServiceRegistry.all().associate { it.name to it.state }, listed)
            val before = ServiceRegistry.all().first { it.name == "zalsatra-mavlink-ws" }.startedAt
            // The short pause lets the restarted service's startedAt exceed the earlier value even
            // on a coarse clock.
            Thread.sleep(5)
            val restart = Json.parseToJsonElement(http("POST", "/api/services/zalsatra-mavlink-ws/restart").body).jsonObject
            assertEquals("true", restart.s("success"))
            // A later startedAt shows the route really restarted the service.
            assertTrue(ServiceRegistry.all().first { it.name == "zalsatra-mavlink-ws" }.startedAt > before)
            // An unknown service name gets success false in the body.
            val unknown = Json.parseToJsonElement(http("POST", "/api/services/nope/restart").body).jsonObject
            assertEquals("false", unknown.s("success"))
        } finally {
            agent.destroy()
        }
    }

    /** Logs filtered by minimum level and limited in number, newest first. */
    @Test
    fun logsFilterByLevelAndLimit() {
        val agent = AgentTestKit.startAgent()
        try {
            // Three entries at rising levels from one source, logged in this order so that
            // error-mark is the newest.
            LogStore.info("t4", "info-mark"); LogStore.warn("t4", "warn-mark"); LogStore.error("t4", "error-mark")
            // Filtering on source t4 hides the agent's own log lines; limit 2000 keeps the three
            // marks from being cut off.
            fun logs(q: String) = Json.parseToJsonElement(http("GET", "/api/logs?$q").body).jsonArray
                .map { it.jsonObject }.filter { it.s("source") == "t4" }.map { it.s("message") }
            // level is a minimum: warn and error pass, info does not, and results come newest
            // first.
            assertEquals(listOf("error-mark", "warn-mark"), logs("level=warning&limit=2000"))
            assertEquals(listOf("error-mark"), logs("level=error&limit=2000"))
            // limit caps the count even with no level filter.
            assertEquals(1, Json.parseToJsonElement(http("GET", "/api/logs?limit=1").body).jsonArray.size)
        } finally {
            agent.destroy()
        }
    }

    /** Arm/disarm reach the (demo) FC and show in telemetry; unknown or missing commands are refused. */
    @Test
    fun commandsReachTheFc() {
        val agent = AgentTestKit.startAgent()
        try {
            val names = Json.parseToJsonElement(http("GET", "/api/commands").body).jsonObject["commands"]!!.jsonArray
            assertTrue(names.map { it.jsonPrimitive.content }.containsAll(listOf("arm", "disarm")))
            http("PUT", "/api/config", """{"key":"mavlink.source","value":"demo"}""")
            // After switching to the demo FC, telemetry reads armed before any command is sent,
            // which the later disarm and arm checks build on.
            assertTrue(waitUntil { get("/api/telemetry").s("armed") == "true" })
            assertEquals("true", Json.parseToJsonElement(http("POST", "/api/command", """{"command":"disarm"}""").body).jsonObject.s("success"))
            assertTrue(waitUntil { get("/api/telemetry").s("armed") == "false" })
            http("POST", "/api/command", """{"command":"arm"}""")
            assertTrue(waitUntil { get("/api/telemetry").s("armed") == "true" })
            // An unknown command gets success false, while a body with no command at all is
            // refused with 400.
            assertEquals("false", Json.parseToJsonElement(http("POST", "/api/command", """{"command":"fly"}""").body).jsonObject.s("success"))
            assertEquals(400, http("POST", "/api/command", "{}").code)
        } finally {
            agent.destroy()
        }
    }

    /** Config read and written through the API, persisted and applied live; a missing key is refused. */
    @Test
    fun configPersistsAndAppliesLive() {
        val agent = AgentTestKit.startAgent()
        try {
            assertTrue("mavlink" in get("/api/config"))
            // Changing server.mode shows up only as an info log line about restarting the cloud
            // relay, so the test waits for that line.
            assertEquals(200, http("PUT", "/api/config", """{"key":"server.mode","value":"self_hosted"}""").code)
            assertTrue(waitUntil { LogStore.query("info", 2000).any { it.s("message") == "server.mode changed; restarting cloud relay" } })
            http("PUT", "/api/config", """{"key":"video.enabled","value":false}""")
            // video.enabled is applied live: the video state follows each write.
            assertTrue(waitUntil { get("/api/video").s("state") == "stopped" })
            http("PUT", "/api/config", """{"key":"video.enabled","value":true}""")
            assertTrue(waitUntil { get("/api/video").s("state") == "running" })
            val saved = Json.parseToJsonElement(File(RuntimeEnvironment.getApplication().filesDir, "config.json").readText())
            // The dotted key is saved nested in config.json, with mode under server.
            assertEquals("self_hosted", saved.jsonObject["server"]!!.jsonObject.s("mode"))
            // A body without a key field is refused with 400.
            assertEquals(400, http("PUT", "/api/config", """{"value":1}""").code)
        } finally {
            agent.destroy()
        }
    }
}
