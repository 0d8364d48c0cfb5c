/*
 * Covers the agent's video stack: feed setup, the WHEP server on port 8889, composite layouts,
 * camera switching, the recorder's segment files and WHIP publishing to an ingest. Each test
 * starts the agent and waits until the zalsatra-video service reports running. It then drives the
 * stack through the HTTP control API or through parts fetched with AgentTestKit.part, and reads
 * state back from /api/video. Frames on a feed are observed by attaching a Frames sink to the
 * feed's track and watching the last size and the running count.
 */
package com.zalsatra.agent.video

import com.sun.net.httpserver.HttpServer
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.http
import com.zalsatra.agent.AgentTestKit.part
import com.zalsatra.agent.AgentTestKit.waitUntil
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.ServiceRegistry
import com.zalsatra.agent.fc.FlightDataRecorder
import com.zalsatra.agent.vision.VisionModeManager
import com.zalsatra.agent.vision.VisionModeManager.VisionMode
import kotlinx.coroutines.runBlocking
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
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    /**
     * Records the last frame size as WxH and counts frames. The fields are volatile because the
     * sink callback writes them while the test thread polls them.
     */
    private class Frames : VideoSink {
        @Volatile var size = ""
        @Volatile var count = 0
        override fun onFrame(frame: VideoFrame) { size = "${frame.buffer.width}x${frame.buffer.height}"; count++ }
    }

    /**
     * True once a registered service named zalsatra-video is in state running, or false if
     * waitUntil times out first.
     */
    private fun videoUp() = waitUntil { ServiceRegistry.all().any { it.name == "zalsatra-video" && it.state == "running" } }
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject
    /**
     * getValue throws on an absent key, so a missing field fails the test instead of reading as
     * empty.
     */
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
    private fun videoStatus() = json(http("GET", "/api/video").body)

    /** Down and fpv start from the back and front cameras; video.enabled powers them off and on. */
    @Test
    fun pipelineStartsFeedsAndPowers() {
        val agent = AgentTestKit.startAgent()
        try {
            assertTrue(videoUp())
            // The two-feed layout checked below expects the profile to report a dual camera.
            assertTrue(AgentState.hardwareProfile!!.hasDualCamera)
            val feeds = videoStatus().getValue("feeds").jsonArray.map { it.jsonObject }
            // Each feed is flattened to id:camera:facing:primary. down uses camera 0 facing back
            // and is primary; fpv uses camera 1 facing front.
            assertEquals(listOf("down:0:back:true", "fpv:1:front:false"),
                feeds.map { "${it.str("feed_id")}:${it.str("camera_id")}:${it.str("facing")}:${it.str("primary")}" })
            val cameras = json(http("GET", "/api/video/cameras").body).getValue("cameras").jsonArray.map { it.jsonObject }
            assertEquals(listOf("camera2:0:back", "camera2:1:front"), cameras.map { "${it.str("device_path")}:${it.str("facing")}" })
            val frames = Frames()
            agent.part<VideoPipeline>("video").trackFor("down")!!.addSink(frames)
            // 640x480 is the plain down feed size, the same size the composite test returns to
            // with layout off.
            assertTrue(waitUntil { frames.size == "640x480" })

            http("POST", "/api/video/power", """{"enabled":false}""")
            assertTrue(waitUntil { videoStatus().str("state") == "stopped" })
            val stoppedAt = frames.count
            Thread.sleep(300)
            // At most one frame may arrive after stopped is seen, allowing for one already in
            // flight.
            assertTrue(frames.count <= stoppedAt + 1)
            // With video powered off, the down feed's WHEP endpoint answers 404.
            assertEquals(404, http("POST", "/down/whep", OFFER, port = 8889, contentType = "application/sdp").code)

            // Power comes back through the config key video.enabled, and frames must resume to
            // more than five past the stop count.
            http("PUT", "/api/config", """{"key":"video.enabled","value":"true"}""")
            assertTrue(waitUntil { videoStatus().str("state") == "running" && frames.count > stoppedAt + 5 })
        } finally {
            agent.destroy()
        }
    }

    /** WHEP offers on :8889 are answered, sessions torn down, bad input refused. */
    @Test
    fun whepAnswersOffersAndTearsDown() {
        val agent = AgentTestKit.startAgent()
        try {
            assertTrue(videoUp())
            for (feed in listOf("down", "fpv")) {
                // Each feed must answer a valid offer with 201 and a send-only VP8 answer on mid 0
                // that names stream zalsatra-<feed>. The trailing space after the msid stops a
                // longer id from matching.
                val r = http("POST", "/$feed/whep", OFFER, port = 8889, contentType = "application/sdp")
                assertEquals(201, r.code)
                for (line in listOf("v=0", "m=video 9 UDP/TLS/RTP/SAVPF 96", "a=mid:0", "a=sendonly", "a=msid:zalsatra-$feed ", "a=rtpmap:96 VP8/90000"))
                    assertTrue(line, r.body.contains(line))
                val location = r.headers.getValue("Location").single()
                // Both feeds hand out s1 for their first session, so session numbers start at 1
                // per feed.
                assertEquals("/$feed/whep/s1", location)
                assertEquals(200, http("DELETE", location, port = 8889).code)
                // A second DELETE of the same session is 404.
                assertEquals(404, http("DELETE", location, port = 8889).code)
            }
            // A body that is not SDP gets 400, and an unknown feed name gets 404.
            assertEquals(400, http("POST", "/down/whep", "hello", port = 8889, contentType = "application/sdp").code)
            assertEquals(404, http("POST", "/nope/whep", OFFER, port = 8889, contentType = "application/sdp").code)
        } finally {
            agent.destroy()
        }
    }

    /** video.composite puts both cameras on the down feed, side by side or stacked, and back. */
    @Test
    fun compositeLayoutsChangeTheFeed() {
        val agent = AgentTestKit.startAgent()
        try {
            assertTrue(videoUp())
            val frames = Frames()
            agent.part<VideoPipeline>("video").trackFor("down")!!.addSink(frames)
            // Each layout has a fixed output size: side_by_side is 960x360, stacked is 480x720,
            // and off returns to 640x480. The composite field in /api/video echoes the layout
            // name.
            for ((layout, size) in listOf("side_by_side" to "960x360", "stacked" to "480x720", "off" to "640x480")) {
                assertEquals(200, http("POST", "/api/video/composite", """{"layout":"$layout"}""").code)
                assertTrue(layout, waitUntil { frames.size == size })
                assertEquals(layout, videoStatus().str("composite"))
            }
        } finally {
            agent.destroy()
        }
    }

    /** The camera behind a feed is switched through the control API. */
    @Test
    fun cameraSwitchRetargetsTheFeed() {
        val agent = AgentTestKit.startAgent()
        try {
            assertTrue(videoUp())
            // switch returns the reply's ok field as a string; downCamera reads the camera id of
            // the first feed, which is down.
            fun switch(body: String) = json(http("POST", "/api/video/camera/switch", body).body).str("ok")
            fun downCamera() = videoStatus().getValue("feeds").jsonArray[0].jsonObject.str("camera_id")
            // With no feed_id given, the switch retargets the down feed, as the next wait shows.
            assertEquals("true", switch("""{"device_path":"camera2:1"}"""))
            assertTrue(waitUntil { downCamera() == "1" })
            assertEquals("true", switch("""{"device_path":"camera2:0","feed_id":"down"}"""))
            assertTrue(waitUntil { downCamera() == "0" })
            // An unknown camera id is refused with ok false.
            assertEquals("false", switch("""{"device_path":"camera2:9"}"""))
        } finally {
            agent.destroy()
        }
    }

    /** The recorder writes named segments under recordings/, or the flight record's folder. */
    @Test
    fun recorderWritesNamedSegments() {
        val agent = AgentTestKit.startAgent()
        try {
            assertTrue(videoUp())
            val recorder = agent.part<LocalVideoRecorder>("recorder")
            val modes = agent.part<VisionModeManager>("visionManager")
            // Segment names carry digits after epoch plus the frame rate and size, e.g.
            // video_epoch_<digits>_fps30_640x480.mp4.
            val name = Regex("video_epoch_\\d+_fps30_640x480\\.mp4")
            // STREAM_AND_RECORD starts recording; a currentFrameId above 5 shows frames are being
            // written.
            modes.applyMode(VisionMode.STREAM_AND_RECORD)
            assertTrue(waitUntil { recorder.currentFrameId > 5 })
            val file = recorder.currentRecordingFile!!
            // With no flight session, files go to recordings/ under the app's external files dir.
            assertEquals(File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "recordings"), file.parentFile)
            assertTrue(file.name, name.matches(file.name) && recorder.currentVideoFileName == file.name)
            // A composite puts 960x360 frames on the primary feed; they are scaled, so the recording goes on.
            val frames = Frames()
            agent.part<VideoPipeline>("video").trackFor("down")!!.addSink(frames)
            assertEquals(200, http("POST", "/api/video/composite", """{"layout":"side_by_side"}""").code)
            assertTrue(waitUntil { frames.size == "960x360" })
            // Snapshot of frame id and file length; both must keep growing while 960x360 composite
            // frames arrive.
            val (frameId, length) = recorder.currentFrameId to file.length()
            assertTrue(waitUntil { recorder.currentFrameId > frameId + 5 && file.length() > length })
            // OPTICAL_FLOW ends recording: the current name becomes NONE, and the closed file is
            // non-empty.
            modes.applyMode(VisionMode.OPTICAL_FLOW)
            assertTrue(waitUntil { recorder.currentVideoFileName == "NONE" && file.length() > 0 })

            val flight = agent.part<FlightDataRecorder>("flightDataRecorder")
            // startSession returns the session folder; while the session runs, new segments must
            // go there.
            val session = flight.startSession("test")
            assertTrue(waitUntil { recorder.currentFrameId > 5 })
            val segment = recorder.currentRecordingFile!!
            // Five minutes on (the segment's start set back), with the worker busy for 0.5 s: one new segment, in the same folder.
            fun field(n: String) = LocalVideoRecorder::class.java.getDeclaredField(n).apply { isAccessible = true }
            (field("worker").get(recorder) as Executor).execute { Thread.sleep(500) }
            // A start time of 0 makes the segment look more than five minutes old, which must
            // trigger exactly one new segment.
            field("segmentStartTimeMs").setLong(recorder, 0L)
            assertTrue(waitUntil { recorder.currentRecordingFile != segment && recorder.currentFrameId > 5 })
            // The new segment is written in the session folder.
            assertEquals(session, recorder.currentRecordingFile!!.parentFile)
            flight.stopSession("test")
            assertTrue(waitUntil { recorder.currentVideoFileName == "NONE" && segment.length() > 0 })
            assertEquals(session, segment.parentFile)
            assertTrue(name.matches(segment.name))
            // Exactly two matching files: the segment rotated out and the one closed by
            // stopSession.
            assertEquals(2, session.listFiles { f -> name.matches(f.name) }!!.size)
        } finally {
            agent.destroy()
        }
    }

    /** The cloud's demand publishes each feed to the WHIP ingest and stops what is no longer demanded. */
    @Test
    fun whipPublishesTheDemandedFeeds() {
        // Each ingest request is logged as method and path, plus sendonly when the offer is
        // send-only and names the matching zalsatra-<feed> stream.
        val calls = CopyOnWriteArrayList<String>()
        val ingest = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        ingest.createContext("/") { ex ->
            val offer = ex.requestBody.readBytes().decodeToString()
            // Index 2 of the split path is the feed both for /ingest/<feed>/whip and for
            // /sessions/<feed>, the Location this server hands out.
            val feed = ex.requestURI.path.split("/")[2]
            calls += "${ex.requestMethod} ${ex.requestURI.path}" + if (offer.contains("a=sendonly") && offer.contains("a=msid:zalsatra-$feed ")) " sendonly" else ""
            if (ex.requestMethod == "POST") {
                // A minimal receive-only VP8 answer. Its Location tells the publisher where to
                // send the later DELETE.
                val answer = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n" +
                    "c=IN IP4 0.0.0.0\r\na=mid:0\r\na=recvonly\r\na=rtpmap:96 VP8/90000\r\n"
                ex.responseHeaders.add("Location", "/sessions/$feed")
                ex.sendResponseHeaders(201, answer.length.toLong())
                ex.responseBody.write(answer.toByteArray())
            } else ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        ingest.start()
        val agent = AgentTestKit.startAgent()
        try {
            assertTrue(videoUp())
            val whip = agent.part<WhipPublisher>("whip")
            val base = "http://127.0.0.1:${ingest.address.port}/ingest"
            // The assertion right after runBlocking expects both POSTs to base/<feed>/whip to be
            // logged by the time update returns.
            runBlocking { whip.update(setOf("down", "fpv"), base) }
            assertEquals(setOf("POST /ingest/down/whip sendonly", "POST /ingest/fpv/whip sendonly"), calls.toSet())
            // Dropping down from the demand must DELETE its session at the Location the ingest
            // returned.
            runBlocking { whip.update(setOf("fpv"), base) }
            assertTrue(waitUntil { "DELETE /sessions/down" in calls })
            // Turning video off through config must end the remaining fpv publication too.
            http("PUT", "/api/config", """{"key":"video.enabled","value":"false"}""")
            assertTrue(waitUntil { "DELETE /sessions/fpv" in calls })
        } finally {
            agent.destroy()
            ingest.stop(0)
        }
    }

    /**
     * OFFER is receive-only VP8 with BUNDLE, rtcp-mux, ICE credentials and actpass setup; the WHEP
     * tests post it to both feeds.
     */
    companion object {
        /** A browser's minimal receive-only VP8 offer. */
        const val OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n" +
            "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=recvonly\r\na=rtcp-mux\r\n" +
            "a=ice-ufrag:abcd\r\na=ice-pwd:abcdefghijklmnopqrstuv\r\na=setup:actpass\r\na=rtpmap:96 VP8/90000\r\n"
    }
}
