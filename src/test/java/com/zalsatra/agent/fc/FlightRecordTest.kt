package com.zalsatra.agent.fc

import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.http
import com.zalsatra.agent.AgentTestKit.waitUntil
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.AgentState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class FlightRecordTest {
    private fun source(value: String) =
        assertEquals(200, http("PUT", "/api/config", """{"key":"mavlink.source","value":"$value"}""").code)

    /** Flying (demo FC) opens a session folder; an FC reporting 0 m and 0 m/s closes it 10 s later with metadata.json. */
    @Test
    fun flightOpensSessionAndLandingClosesIt() {
        val agent = AgentTestKit.startAgent()
        var fc: FcPeer? = null
        try {
            source("demo")
            val records = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "flight_records")
            val files = listOf("flight.tlog", "high_rate_ins.csv", "events.jsonl")
            assertTrue(waitUntil { records.listFiles()?.singleOrNull()?.let { d -> files.all { File(d, it).exists() } } == true })
            val session = records.listFiles()!!.single()
            assertTrue(session.name, session.name.matches(Regex("flight_\\d{8}_\\d{6}")))

            source("udp")
            fc = FcPeer.udp().apply { relAltMm = 0 }
            val manifest = File(session, "metadata.json")
            assertTrue(waitUntil(15_000) { runCatching { JSONObject(manifest.readText()) }.isSuccess })
            val metadata = JSONObject(manifest.readText())
            assertEquals(session.name, metadata.getString("session_id"))
            // The demo flew at 20–40 m; the manifest keeps that peak, not the 0 m after landing.
            assertTrue(metadata.toString(), metadata.getDouble("max_alt_rel_m") >= 20.0)
            assertEquals(listOf("SESSION_START", "SESSION_STOP"),
                File(session, "events.jsonl").readLines().map { JSONObject(it).getString("event") })
            // tlog records: an 8-byte big-endian µs timestamp, then the FC's MAVLink bytes
            val tlog = File(session, "flight.tlog").readBytes()
            val stamp = ByteBuffer.wrap(tlog, 0, 8).long / 1000
            assertTrue(Math.abs(System.currentTimeMillis() - stamp) < 60_000 && tlog[8] == 0xFD.toByte())
            val csv = File(session, "high_rate_ins.csv").readLines()
            assertTrue(csv[0].startsWith("timestamp_ms,video_file,video_frame_id,fc_lat") && csv.size > 10)
        } finally {
            fc?.close()
            agent.destroy()
        }
    }

    /**
     * The demo's rotation alone (armed, no static stage) locks no mount calibration; disarmed, the
     * static stage passes and the rotation locks it, persisted as extrinsic.* with the agent running on.
     */
    @Test
    fun extrinsicCalibrationLocksAndPersists() {
        val agent = AgentTestKit.startAgent()
        val dash = Dashboard()
        try {
            source("demo")
            assertFalse(waitUntil(8_000) { AgentState.extrinsicCalibration?.isLocked == true })
            assertTrue(JSONObject(http("POST", "/api/command", """{"command":"disarm"}""").body).getBoolean("success"))
            assertTrue(waitUntil(15_000) { AgentState.extrinsicCalibration?.isLocked == true && AgentConfig.getString("extrinsic.yaw") != "" })
            assertEquals("true", AgentConfig.getString("extrinsic.locked"))
            // The yaw reads back before its set() has finished writing config.json; wait for the file.
            val saved = File(RuntimeEnvironment.getApplication().filesDir, "config.json")
            assertTrue(waitUntil { runCatching { JSONObject(saved.readText()).getJSONObject("extrinsic").getString("yaw").toDouble().isFinite() }.getOrDefault(false) })
            dash.shows("Mount Tilt     : ✅ AUTO-LOCKED")
            assertEquals(200, http("GET", "/healthz").code)
            assertTrue(FcPeer.logs("agent").none { "extrinsic" in it })
            assertEquals("demo:simulated-flight", AgentState.fcPort)
        } finally {
            dash.close()
            agent.destroy()
        }
    }
}
