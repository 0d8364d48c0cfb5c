/*
 * Checks the video, peripheral, fleet and vision-detector HTTP routes of a running agent that sees
 * two cameras. The video test finds the primary feed, switches it to the other camera, powers
 * video off and sets a composite layout, polling wherever the pipeline changes in the background.
 * The detector test puts settings for one stream and reads them back from DetectorSettings, then
 * clears that object in finally.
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
class VideoPeripheralsTest {
    private fun get(path: String): JsonElement = Json.parseToJsonElement(http("GET", path).body)
    private fun post(path: String, body: String) = http("POST", path, body)
    private fun JsonElement.s(key: String) = jsonObject[key]!!.jsonPrimitive.content

    /** Ports, video status and cameras; camera switch, power and composite layout. */
    @Test
    fun videoRoutesDriveThePipeline() {
        val agent = AgentTestKit.startAgent()
        try {
            // No MAVLink ports show up under the test, so the list is empty.
            assertEquals("[]", get("/api/mavlink/ports").jsonObject["ports"].toString())
            // Feeds appear only once the camera pipeline has started, hence the wait.
            assertTrue(waitUntil { get("/api/video").jsonObject["feeds"]!!.jsonArray.isNotEmpty() })
            val primary = get("/api/video").jsonObject["feeds"]!!.jsonArray.first { it.s("primary") == "true" }
            assertEquals(2, get("/api/video/cameras").jsonObject["cameras"]!!.jsonArray.size)

            // Without feed_id or role the switch targets the primary feed.
            val other = if (primary.s("camera_id") == "0") "1" else "0"
            // device_path names a camera as camera2 followed by its id. The primary feed is on id
            // 0 or 1, so the chosen other id always differs from it.
            assertEquals("true", Json.parseToJsonElement(post("/api/video/camera/switch", """{"device_path":"camera2:$other"}""").body).s("ok"))
            assertTrue(waitUntil { get("/api/video").jsonObject["feeds"]!!.jsonArray.any { it.s("primary") == "true" && it.s("camera_id") == other } })
            // An id with no camera answers ok false, while a body with no device path gets 400.
            assertEquals("false", Json.parseToJsonElement(post("/api/video/camera/switch", """{"device_path":"camera2:9"}""").body).s("ok"))
            assertEquals(400, post("/api/video/camera/switch", "{}").code)

            // Powering off stops the whole video state, not just one feed.
            post("/api/video/power", """{"enabled":false}""")
            assertTrue(waitUntil { get("/api/video").s("state") == "stopped" })
            assertEquals(200, post("/api/video/composite", """{"layout":"stacked"}""").code)
            // The accepted layout is saved as video.composite; an unknown layout is refused with
            // 400.
            assertEquals("stacked", AgentConfig.getString("video.composite"))
            assertEquals(400, post("/api/video/composite", """{"layout":"diagonal"}""").code)
        } finally {
            agent.destroy()
        }
    }

    /** Peripherals (the cameras), a scan, fleet enrollment and peers. */
    @Test
    fun peripheralsAndFleet() {
        val agent = AgentTestKit.startAgent()
        try {
            val peripherals = http("GET", "/api/peripherals").body
            // Both cameras are listed as peripherals of category camera.
            assertEquals(2, Json.parseToJsonElement(peripherals).jsonArray.count { it.s("category") == "camera" })
            // A scan returns the same body as the plain list.
            assertEquals(peripherals, post("/api/peripherals/scan", "").body)
            assertEquals("false", get("/api/fleet/enrollment").s("enrolled"))
            assertEquals("[]", http("GET", "/api/fleet/peers").body)
        } finally {
            agent.destroy()
        }
    }

    /** Detector settings reach the named stream's entry that VisionEngine filters by; stream_name is required. */
    @Test
    fun detectorSettingsPerStream() {
        val agent = AgentTestKit.startAgent()
        try {
            val put = http("PUT", "/api/vision/detector", """{"stream_name":"down","min_confidence":0.8,"classes":["person"]}""")
            assertEquals(200, put.code)
            // Only the named stream gets an entry; fpv stays unset.
            assertEquals(DetectorConfig("down", 0.8, listOf("person")), DetectorSettings.applied["down"])
            assertEquals(null, DetectorSettings.applied["fpv"])
            assertEquals(400, http("PUT", "/api/vision/detector", """{"min_confidence":0.5}""").code)
        } finally {
            // DetectorSettings is a shared object, so its entries and latest value are cleared for
            // later tests.
            DetectorSettings.applied.clear()
            DetectorSettings.latest = null
            agent.destroy()
        }
    }
}
