package com.zalsatra.agent.vision

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.http
import com.zalsatra.agent.AgentTestKit.part
import com.zalsatra.agent.AgentTestKit.waitUntil
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.ServiceRegistry
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.video.VideoPipeline
import com.zalsatra.agent.vision.VisionModeManager.VisionMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.webrtc.VideoFrame
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class VisionTest {
    private fun videoUp() = waitUntil { ServiceRegistry.all().any { it.name == "zalsatra-video" && it.state == "running" } }
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject
    private fun JsonObject.num(key: String) = getValue(key).jsonPrimitive.double
    private val model = byteArrayOf(0x1c, 0, 0, 0, 'T'.code.toByte(), 'F'.code.toByte(), 'L'.code.toByte(), '3'.code.toByte(), 0, 0, 0, 0)

    /** A camera scene: one 640x480 frame, [yuv] gives (Y, U, V) per pixel. */
    private fun scene(yuv: (Int, Int) -> IntArray): File {
        val frame = ByteArray(640 * 480 * 3 / 2)
        for (y in 0 until 480) for (x in 0 until 640) {
            val c = yuv(x, y)
            frame[y * 640 + x] = c[0].toByte()
            val i = 640 * 480 + (y / 2) * 320 + x / 2
            frame[i] = c[1].toByte()
            frame[i + 320 * 240] = c[2].toByte()
        }
        return File.createTempFile("scene", ".y4m").apply {
            deleteOnExit()
            writeBytes("YUV4MPEG2 W640 H480 F15:1 Ip C420jpeg\nFRAME\n".toByteArray() + frame)
        }
    }

    /** A 640x480 I420 camera buffer whose luma rows lie 704 bytes apart (padding 0xFF). */
    private fun padded(luma: (Int, Int) -> Int) = object : VideoFrame.I420Buffer {
        val y = ByteArray(704 * 480) { i -> if (i % 704 < 640) luma(i % 704, i / 704).toByte() else -1 }
        override fun getWidth() = 640
        override fun getHeight() = 480
        override fun getDataY(): ByteBuffer = ByteBuffer.wrap(y)
        override fun getDataU(): ByteBuffer = ByteBuffer.allocate(320 * 240)
        override fun getDataV(): ByteBuffer = ByteBuffer.allocate(320 * 240)
        override fun getStrideY() = 704
        override fun getStrideU() = 320
        override fun getStrideV() = 320
        override fun toI420() = this
        override fun retain() {}
        override fun release() {}
        override fun cropAndScale(x: Int, y: Int, w: Int, h: Int, sw: Int, sh: Int) = this
    }

    /** With the demo FC the built-in detector finds the fpv camera's red square; detections stream on the WebSocket, geolocated. */
    @Test
    fun detectionsStreamOnTheWebSocket() {
        System.setProperty("org.webrtc.camera.1", scene { x, y -> if (x in 320 until 480 && y in 240 until 360) intArrayOf(81, 90, 240) else intArrayOf(128, 128, 128) }.path)
        // The down camera sees featureless ground: no usable flow, so the demo flight's GPS is not held against a still camera.
        System.setProperty("org.webrtc.camera.0", scene { _, _ -> intArrayOf(128, 128, 128) }.path)
        val agent = AgentTestKit.startAgent()
        try {
            assertTrue(videoUp())
            http("PUT", "/api/vision/detector", """{"stream_name":"fpv","min_confidence":0.5}""")
            // As in the README: the FC is switched to demo once the agent runs (no GNSS before, so the tier starts denied).
            http("PUT", "/api/config", """{"key":"mavlink.source","value":"demo"}""")
            // The navigation engine sees the demo FC's GNSS (tier 1A) and turns detection on.
            assertTrue(waitUntil { agent.part<VisionModeManager>("visionManager").currentMode == VisionMode.AI_DETECTION_AND_GEO_LOC })
            val ticket = json(http("POST", "/api/_ws/ticket", """{"scope":"vision.detections"}""").body).getValue("ticket").jsonPrimitive.content
            val batches = LinkedBlockingQueue<String>()
            val ws = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("zalsatra-ws-ticket", ticket)
                .buildAsync(URI("ws://127.0.0.1:8080/api/vision/detections/ws"), object : WebSocket.Listener {
                    override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                        batches += data.toString(); ws.request(1); return null
                    }
                }).get(5, TimeUnit.SECONDS)
            val batch = json(batches.poll(10, TimeUnit.SECONDS)!!)
            assertEquals(VisionModels.BUILTIN_ID, batch.getValue("model_id").jsonPrimitive.content)
            assertEquals("true", json(http("GET", "/api/status/full").body).getValue("capabilities").jsonObject.getValue("visionAvailable").jsonPrimitive.content)
            assertEquals("fpv", batch.getValue("camera_role").jsonPrimitive.content)
            assertEquals(640.0 to 480.0, batch.num("frame_width") to batch.num("frame_height"))
            val det = batch.getValue("detections").jsonArray.single().jsonObject
            val box = det.getValue("bbox").jsonObject
            for ((k, v) in listOf("x" to 320.0, "y" to 240.0, "width" to 160.0, "height" to 120.0))
                assertEquals(k, v, box.num(k), 4.0)
            assertEquals("person", det.getValue("class_label").jsonPrimitive.content)
            assertTrue(det.num("confidence") > 0.9)
            // Geolocated near the demo flight (its circle around 12.9716, 77.5946).
            val geo = det.getValue("geo_location").jsonObject
            assertEquals(12.9716, geo.num("target_lat"), 0.01)
            assertEquals(77.5946, geo.num("target_lon"), 0.01)
            // The stream's detector settings change what it reports: only "car" now, so the person drops out.
            http("PUT", "/api/vision/detector", """{"stream_name":"fpv","min_confidence":0.5,"classes":["car"]}""")
            assertTrue(waitUntil { batches.poll()?.let { json(it).getValue("detections").jsonArray.isEmpty() } == true })
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "")
            // Without the drone's position there is no target position.
            assertNull(TargetGeoLocator.computeTargetCoordinates("person", 0.9, floatArrayOf(0.4f, 0.4f, 0.2f, 0.2f), droneLat = 0.0, droneLon = 0.0))
        } finally {
            agent.destroy()
            System.clearProperty("org.webrtc.camera.1")
            System.clearProperty("org.webrtc.camera.0")
        }
    }

    /** An uploaded model lists, becomes active through vision.model, and loads after the restart it asks for. */
    @Test
    fun uploadedModelLoadsAfterTheRestart() {
        val agent = AgentTestKit.startAgent()
        var restarted = agent
        try {
            assertTrue(videoUp())
            val form = "--B\r\nContent-Disposition: form-data; name=\"meta\"\r\n\r\n{\"name\":\"tiny\"}\r\n--B\r\n" +
                "Content-Disposition: form-data; name=\"file\"; filename=\"tiny.tflite\"\r\nContent-Type: application/octet-stream\r\n\r\n" +
                String(model, Charsets.ISO_8859_1) + "\r\n--B--\r\n"
            val uploaded = json(http("POST", "/api/vision/models/upload", form, contentType = "multipart/form-data; boundary=B").body).getValue("model").jsonObject
            val id = uploaded.getValue("id").jsonPrimitive.content
            assertEquals("true", uploaded.getValue("verified").jsonPrimitive.content)
            val listed = json(http("GET", "/api/vision/models").body)
            assertEquals(listOf(id), listed.getValue("custom").jsonArray.map { it.jsonObject.getValue("id").jsonPrimitive.content })
            assertEquals(400, http("POST", "/api/vision/models/active", """{"model_id":"custom-none"}""").code)
            AgentTestKit.trappingExit { exits ->
                assertEquals(200, http("POST", "/api/vision/models/active", """{"model_id":"$id"}""").code)
                assertTrue(waitUntil { exits.isNotEmpty() })
            }

            agent.destroy()
            restarted = AgentTestKit.startAgent()
            assertTrue(videoUp())
            restarted.part<VisionModeManager>("visionManager").setMode(VisionMode.AI_DETECTION_AND_GEO_LOC)
            val caps = { json(http("GET", "/api/status/full").body).getValue("capabilities").jsonObject }
            assertTrue(waitUntil { caps()["visionActiveModel"]?.jsonPrimitive?.content == id })
            assertEquals("cpu-xnnpack", caps().getValue("visionBackend").jsonPrimitive.content)
        } finally {
            restarted.destroy()
        }
    }

    /** The modes (and the altitude supervisor) attach the estimators, which write the fields their readers use. */
    @Test
    fun modesAttachTheEstimators() {
        AgentState.droneLat = 47.0
        AgentState.droneLon = 8.0
        val agent = AgentTestKit.startAgent()
        try {
            assertTrue(videoUp())
            val modes = agent.part<VisionModeManager>("visionManager")
            // The navigation engine's first tick (no GNSS) chose optical flow, before the cameras were up.
            assertEquals(VisionMode.OPTICAL_FLOW, modes.currentMode)
            val flow = agent.part<OpticalFlowEngine>("opticalFlow")
            assertTrue(waitUntil { flow.flowQuality > 0 && flow.groundVelocityX < 0 })
            // From here the modes are set by hand; the navigation engine would move them with the altitude.
            agent.part<com.zalsatra.agent.fc.AutonomousNavDecisionEngine>("navDecision").stop()

            AgentState.fcAltRelMeters = 20.0
            modes.setMode(VisionMode.AUTONOMOUS_TACTICAL_NAVIGATION)
            assertTrue(modes.getActiveSubEngineSummary().startsWith("Optical Flow"))
            AgentState.fcAltRelMeters = 60.0
            assertTrue(waitUntil { modes.getActiveSubEngineSummary().startsWith("Satellite Map Matching") })

            val pad = scene { x, y -> intArrayOf(if (x in 270 until 370 && y in 190 until 290) 10 else 160, 128, 128) }.path
            System.setProperty("org.webrtc.camera.0", pad)
            modes.setMode(VisionMode.PRECISION_LANDING)
            val landing = agent.part<PrecisionLandingEngine>("precisionLanding")
            assertTrue(waitUntil { landing.currentFix?.isLocked == true })
            assertEquals(2.5, landing.currentFix!!.distanceZ_m, 0.2)

            val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
            val accel = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
            shadowOf(sensors).addSensor(accel)
            modes.setMode(VisionMode.VIO_SLAM)
            for (i in 0..10) shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setTimestamp(i * 10_000_000L).setValues(floatArrayOf(0f, 2f, 0f)).build())
            assertTrue(agent.part<VioEngine>("vio").currentPose!!.x_m > 0)

            // A map tile under the drone's position; GPS is denied (the navigation engine's optical-flow tier).
            val mapping = agent.part<MapMatchingEngine>("mapMatching")
            val tile = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 256) for (y in 0 until 256) setRGB(x, y, 0x808080 + (x xor y)) }
            ImageIO.write(tile, "png", File(mapping.mapsDir, "16/34224/23050.png").apply { parentFile.mkdirs() })
            // The landing pad is not that ground: no lock, and the position moves with the pitch (0.01 m/s per degree).
            AgentState.imuPitchDeg = 30.0
            modes.setMode(VisionMode.MAP_MATCHING)
            Thread.sleep(1000)
            val (lat0, t0) = mapping.estimatedLat to System.nanoTime()
            assertFalse(waitUntil(2000) { mapping.matchConfidence > 0.6 })
            assertEquals(0.3, (mapping.estimatedLat - lat0) * 111132.954 / ((System.nanoTime() - t0) / 1e9), 0.1)
            AgentState.imuPitchDeg = 0.0
            // The camera sees the tile's pixels 96..159 across its frame.
            System.setProperty("org.webrtc.camera.0", scene { x, y -> intArrayOf((0x80 + ((96 + x / 10) xor (96 + y * 2 / 15))) and 0xFF, 128, 128) }.path)
            assertTrue(waitUntil { mapping.matchConfidence > 0.6 })
            assertEquals(mapping.estimatedLat, AgentState.droneLat, 1e-9)

            // Landing below 15 m in autonomous navigation: the precision landing engine runs and finds the pad.
            System.setProperty("org.webrtc.camera.0", pad)
            AgentState.fcAltRelMeters = 10.0
            AgentState.isLandingPhase = true
            modes.setMode(VisionMode.AUTONOMOUS_TACTICAL_NAVIGATION)
            assertTrue(waitUntil { landing.currentFix?.isLocked == true })
        } finally {
            agent.destroy()
            System.clearProperty("org.webrtc.camera.0")
            AgentState.fcAltRelMeters = 0.0
            AgentState.droneLat = 0.0
            AgentState.droneLon = 0.0
            AgentState.imuPitchDeg = 0.0
            AgentState.isLandingPhase = false
            // The matched position moved the drone under a still camera, which may have flagged a spoof.
            AgentState.gpsSpoofDetected = false
        }
    }

    /** While the phone is hot, the heavy estimators stay off across supervisor ticks and mode changes, and resume once cool. */
    @Test
    fun thermalThrottlingHolds() {
        val agent = AgentTestKit.startAgent()
        val battery = { tenths: Int -> RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths)) }
        try {
            assertTrue(videoUp())
            val modes = agent.part<VisionModeManager>("visionManager")
            val flow = agent.part<OpticalFlowEngine>("opticalFlow")
            AgentState.fcAltRelMeters = 20.0
            modes.setMode(VisionMode.AUTONOMOUS_TACTICAL_NAVIGATION)
            assertTrue(flow.running)
            battery(430) // 43 °C: HOT
            assertTrue(waitUntil { !flow.running })
            assertFalse(waitUntil(1500) { flow.running })
            modes.setMode(VisionMode.OPTICAL_FLOW)
            assertFalse(flow.running)
            battery(300)
            assertTrue(waitUntil { flow.running })
        } finally {
            agent.destroy()
            AgentState.fcAltRelMeters = 0.0
        }
    }

    /** Acceleration along the phone's heading, timed by acceleration events alone (gyroscope events come in between). */
    @Test
    fun vioIntegratesAlongTheHeading() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accel = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION).also { sensors.addSensor(it) }
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also { sensors.addSensor(it) }
        val vio = VioEngine(app, MavlinkRouter()).apply { start(VideoPipeline(app)) }
        AgentState.imuYawDeg = 90.0 // heading east
        val event = { s: Sensor, ns: Long, v: Float -> sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setTimestamp(ns).setValues(floatArrayOf(0f, v, 0f)).build()) }
        for (i in 0..10) {
            event(accel, (i + 1) * 10_000_000L, 10f) // forward (the phone's y axis)
            event(gyro, (i + 1) * 10_000_000L + 9_000_000L, 0f)
        }
        AgentState.imuYawDeg = 0.0
        // 10 steps of 10 ms at 10 m/s², each followed by the 0.98 decay: 0.1 * (0.98 + ... + 0.98^10) m/s, all east.
        assertEquals(0.0, vio.currentPose!!.vx_mps, 1e-9)
        assertEquals(0.896, vio.currentPose!!.vy_mps, 0.005)
        vio.stop()
    }

    /** On a camera whose luma rows are padded, the pad and a downward drift are found where they are. */
    @Test
    fun paddedLumaRowsAreReadByStride() {
        val video = VideoPipeline(RuntimeEnvironment.getApplication()) // not started: frames come only from this test
        val landing = PrecisionLandingEngine(MavlinkRouter()).apply { start(video) }
        landing.onFrame(VideoFrame(padded { x, y -> if (x in 270 until 370 && y in 190 until 290) 10 else 160 }, 0, 0))
        assertTrue(waitUntil { landing.currentFix != null })
        assertEquals(0.0, landing.currentFix!!.offsetX_m, 0.05)
        assertEquals(2.5, landing.currentFix!!.distanceZ_m, 0.2)
        val flow = OpticalFlowEngine(MavlinkRouter()).apply { start(video) }
        val texture = { x: Int, y: Int -> ((x * 374761393 xor y * 668265263) * 1274126177).let { it xor (it ushr 15) } and 0xFF }
        for (frame in (0..3).map { i -> padded { x, y -> texture(x, y - 2 * i) } }) {
            flow.onFrame(VideoFrame(frame, 0, 0))
            Thread.sleep(60)
        }
        assertTrue(waitUntil { flow.flowQuality > 0 })
        assertEquals(0.0, flow.groundVelocityX, 1e-9)
        assertTrue(flow.groundVelocityY > 0)
        landing.stop(); flow.stop()
    }
}
