package com.zalsatra.agent.http

import com.sun.net.httpserver.HttpServer
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.http
import com.zalsatra.agent.AgentTestKit.waitUntil
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.LogStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.Permission
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ModelsOtaTest {
    private fun body(r: AgentTestKit.Reply): JsonElement = Json.parseToJsonElement(r.body)
    private fun JsonElement.s(key: String) = jsonObject[key]!!.jsonPrimitive.content

    /**
     * Runs [block] with System.exit trapped (the agent restart ends the process), counting the
     * exits tried. The trap throws a CancellationException, which ends the restarting coroutine
     * quietly instead of reaching App's crash watchdog.
     */
    private fun trapExit(block: (AtomicInteger) -> Unit) {
        val exits = AtomicInteger()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { exits.incrementAndGet(); throw CancellationException("exit $status trapped") }
        })
        try { block(exits) } finally { System.setSecurityManager(null) }
    }

    private fun upload(name: String, content: String) = http(
        "POST", "/api/vision/models/upload",
        "--b4\r\nContent-Disposition: form-data; name=\"meta\"\r\n\r\n{\"name\":\"$name\"}\r\n" +
            "--b4\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name.tflite\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n$content\r\n--b4--\r\n",
        contentType = "multipart/form-data; boundary=b4",
    )

    /** Job 11: list, status (404 when unknown), no-registry download, upload (TFLite only) and the active model. */
    @Test
    fun visionModelRoutes() {
        val agent = AgentTestKit.startAgent()
        try {
            assertEquals("ssd-mobilenet-v1", body(http("GET", "/api/vision/models")).s("active"))
            assertEquals(200, http("GET", "/api/vision/models/ssd-mobilenet-v1/status").code)
            assertEquals(404, http("GET", "/api/vision/models/nope/status").code)
            assertTrue(body(http("POST", "/api/vision/models/nope/download")).s("message").contains("no downloadable registry"))

            val stored = upload("red", "\u001c\u0000\u0000\u0000TFL3\u0000\u0000\u0000\u0000")
            assertEquals(200, stored.code)
            val model = body(stored).jsonObject["model"]!!
            assertEquals("red", model.s("name"))
            assertEquals("true", model.s("verified"))
            assertEquals(400, upload("text", "hello, not a model").code)
            assertEquals(listOf(model.s("id")), body(http("GET", "/api/vision/models")).jsonObject["custom"]!!.jsonArray.map { it.s("id") })
            assertEquals(200, http("GET", "/api/vision/models/${model.s("id")}/status").code)

            assertEquals(400, http("POST", "/api/vision/models/active", """{"model_id":"nope"}""").code)
            trapExit { tried ->
                assertEquals(200, http("POST", "/api/vision/models/active", """{"model_id":"${model.s("id")}"}""").code)
                assertEquals(model.s("id"), AgentConfig.getString("vision.model"))
                assertTrue(waitUntil { tried.get() > 0 })
            }
        } finally {
            agent.destroy()
        }
    }

    /** Job 14: OTA status, check against a served manifest, install of the verified APK, restart. */
    @Test
    fun otaCheckInstallRestart() {
        val apk = ByteArray(4096) { it.toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/manifest.json") { ex ->
            val m = """{"version_name":"0.2.0","version_code":2,"apk_url":"$base/agent.apk","sha256":"$sha"}""".toByteArray()
            ex.sendResponseHeaders(200, m.size.toLong()); ex.responseBody.use { it.write(m) }
        }
        server.createContext("/agent.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
        server.start()
        val agent = AgentTestKit.startAgent()
        try {
            assertEquals("idle", body(http("GET", "/api/ota")).s("status"))
            assertTrue(body(http("POST", "/api/ota/check")).s("message").contains("not configured"))
            assertTrue(body(http("POST", "/api/ota/install")).s("message").contains("run check first"))
            http("PUT", "/api/config", """{"key":"ota.manifest_url","value":"$base/manifest.json"}""")
            val checked = body(http("POST", "/api/ota/check"))
            assertEquals("update_available", checked.s("status"))
            assertEquals("0.2.0", checked.s("latest_version"))
            http("POST", "/api/ota/install")
            assertTrue(waitUntil { LogStore.query("info", 2000).any { it.s("message") == "install session committed" } })
            assertEquals("installing", body(http("GET", "/api/ota")).s("status"))

            trapExit { tried ->
                assertEquals("agent restarting", body(http("POST", "/api/ota/restart")).s("message"))
                assertTrue(waitUntil { tried.get() > 0 })
            }
        } finally {
            agent.destroy()
            server.stop(0)
        }
    }
}
