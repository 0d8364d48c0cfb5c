/*
 * Checks the vision-model and OTA HTTP routes of a running agent. Models are uploaded as multipart
 * form data, listed as custom models, and one is made active, which stores vision.model. After
 * that the test waits for the tried list from AgentTestKit.trappingExit to fill. The OTA routes
 * are checked in their unconfigured state, and the restart route is then checked the same way.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.http
import com.zalsatra.agent.AgentTestKit.waitUntil
import com.zalsatra.agent.core.AgentConfig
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

@RunWith(RobolectricTestRunner::class)
class ModelsOtaTest {
    private fun body(r: AgentTestKit.Reply): JsonElement = Json.parseToJsonElement(r.body)
    private fun JsonElement.s(key: String) = jsonObject[key]!!.jsonPrimitive.content

    /**
     * Builds a two-part body on boundary b4: a meta part holding the JSON name, and a file part
     * named after the model with a .tflite extension. The CRLF line ends and the closing --b4--
     * are what the multipart format requires.
     */
    private fun upload(name: String, content: String) = http(
        "POST", "/api/vision/models/upload",
        "--b4\r\nContent-Disposition: form-data; name=\"meta\"\r\n\r\n{\"name\":\"$name\"}\r\n" +
            "--b4\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name.tflite\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n$content\r\n--b4--\r\n",
        contentType = "multipart/form-data; boundary=b4",
    )

    /** List, status (404 when unknown), no-registry download, upload (TFLite only) and the active model. */
    @Test
    fun visionModelRoutes() {
        val agent = AgentTestKit.startAgent()
        try {
            // On a fresh agent ssd-mobilenet-v1 is the active model and has a status entry;
            // unknown ids get 404.
            assertEquals("ssd-mobilenet-v1", body(http("GET", "/api/vision/models")).s("active"))
            assertEquals(200, http("GET", "/api/vision/models/ssd-mobilenet-v1/status").code)
            assertEquals(404, http("GET", "/api/vision/models/nope/status").code)
            assertTrue(body(http("POST", "/api/vision/models/nope/download")).s("message").contains("no downloadable registry"))

            // This content is stored and marked verified, while the plain-text upload below is
            // refused with 400; both carry a .tflite filename, so the check goes by content.
            val stored = upload("red", "\u001c\u0000\u0000\u0000TFL3\u0000\u0000\u0000\u0000")
            assertEquals(200, stored.code)
            val model = body(stored).jsonObject["model"]!!
            assertEquals("red", model.s("name"))
            assertEquals("true", model.s("verified"))
            assertEquals(400, upload("text", "hello, not a model").code)
            // The refused upload leaves nothing behind: the custom list holds only the stored
            // model's id.
            assertEquals(listOf(model.s("id")), body(http("GET", "/api/vision/models")).jsonObject["custom"]!!.jsonArray.map { it.s("id") })
            assertEquals(200, http("GET", "/api/vision/models/${model.s("id")}/status").code)

            // Activating an id that does not exist is refused with 400.
            assertEquals(400, http("POST", "/api/vision/models/active", """{"model_id":"nope"}""").code)
            // The 200 reply and the saved vision.model come first; tried fills only afterwards,
            // which is why it is polled with waitUntil.
            AgentTestKit.trappingExit { tried ->
                assertEquals(200, http("POST", "/api/vision/models/active", """{"model_id":"${model.s("id")}"}""").code)
                assertEquals(model.s("id"), AgentConfig.getString("vision.model"))
                assertTrue(waitUntil { tried.isNotEmpty() })
            }
        } finally {
            agent.destroy()
        }
    }

    /** The OTA routes before a manifest is set, and the restart (check and install against a served manifest: OtaManagerTest). */
    @Test
    fun otaRoutesAndRestart() {
        val agent = AgentTestKit.startAgent()
        try {
            assertEquals("idle", body(http("GET", "/api/ota")).s("status"))
            assertTrue(body(http("POST", "/api/ota/check")).s("message").contains("not configured"))
            // Install before any check is refused with a message asking for a check first.
            assertTrue(body(http("POST", "/api/ota/install")).s("message").contains("run check first"))
            AgentTestKit.trappingExit { tried ->
                assertEquals("agent restarting", body(http("POST", "/api/ota/restart")).s("message"))
                assertTrue(waitUntil { tried.isNotEmpty() })
            }
        } finally {
            agent.destroy()
        }
    }
}
