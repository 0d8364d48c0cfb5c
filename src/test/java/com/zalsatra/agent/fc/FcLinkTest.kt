/*
 * Tests how the agent picks and keeps its MAVLink transport: UDP listening in auto mode, an
 * outgoing TCP link, USB devices probed while on the UDP fallback, and a single link surviving
 * concurrent restarts. Each test starts an agent, steers it through PUT /api/config, and reads
 * results from /api/status, /api/telemetry, /api/mavlink/ports, AgentState, the log store and the
 * frames an FcPeer records. Test-owned sockets, peers and the agent are closed in finally so later
 * tests can bind the same ports.
 */
package com.zalsatra.agent.fc

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.http
import com.zalsatra.agent.AgentTestKit.part
import com.zalsatra.agent.AgentTestKit.waitUntil
import com.zalsatra.agent.core.AgentState
import kotlinx.coroutines.launch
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
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class FcLinkTest {
    /**
     * getValue throws on a missing key, so an absent field fails the test instead of yielding
     * null.
     */
    private fun json(path: String): JsonObject = Json.parseToJsonElement(http("GET", path).body).jsonObject
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
    private fun setConfig(key: String, value: String) =
        assertEquals(200, http("PUT", "/api/config", """{"key":"$key","value":$value}""").code)

    /** Default `auto` with no USB device listens on UDP :14550; a UDP FC fills the state and gets stream requests. */
    @Test
    fun udpFcFillsStateAndGetsStreamRequests() {
        val agent = AgentTestKit.startAgent()
        val fc = FcPeer.udp()
        val dash = Dashboard()
        try {
            // 12.1 V comes from FcPeer's SYS_STATUS voltage of 12100 mV; the trailing comma keeps
            // a longer value such as 12.15 from matching.
            assertTrue(waitUntil { "\"battery_voltage\":12.1," in http("GET", "/api/telemetry").body })
            val status = json("/api/status")
            assertEquals("auto udp:14550 true ardupilot", listOf("fc_source", "fc_port", "mavlink_alive", "fc_firmware").joinToString(" ") { status.str(it) })
            val t = json("/api/telemetry")
            // relative_alt 12.345 comes from relAltMm 12_345; roll is cut to three characters
            // because the 0.1f float can print with more digits once widened.
            assertEquals("47.397742 8.545594 12.345 3 10 15.3 77.0 GUIDED true 0.1",
                listOf("lat", "lon", "relative_alt", "gps_fix", "satellites", "battery_current", "battery_remaining", "mode", "armed", "roll")
                    .joinToString(" ") { t.str(it).take(if (it == "roll") 3 else 99) })
            // FcPeer sends roll in radians; the agent keeps degrees, about 5.7296 here.
            assertEquals(Math.toDegrees(0.1), AgentState.fcImuRollDeg, 1e-4)
            // Once the heartbeat is in, the FC is asked for its streams (#66) and a 20 Hz ATTITUDE (#76 cmd 511).
            assertTrue(waitUntil {
                // Each REQUEST_DATA_STREAM payload carries its stream id at byte 4; the
                // COMMAND_LONG id 511 sits as a short at offset 28.
                fc.payloads(66).map { it[4].toInt() }.containsAll(listOf(0, 1, 2, 6, 10, 11)) &&
                    fc.payloads(76).any { FcPeer.le(it).getShort(28).toInt() == 511 }
            })
            dash.shows("FC Link   : udp:14550 (ardupilot)")
            // 12.3 m AGL is 12_345 mm rounded to one decimal, and 520.0 m MSL is GPS_RAW_INT's
            // 520000 mm.
            assertTrue(dash.text, "FC GPS / Alt   : 47.397742, 8.545594 | Alt: 12.3m AGL (520.0m MSL) | Sats 10 (Fix 3D)" in dash.text)
        } finally {
            dash.close()
            fc.close()
            agent.destroy()
        }
    }

    /** `tcp` needs a host; with one it connects, and after the FC drops the link it connects again. */
    @Test
    fun tcpFcConnectsAndReconnects() {
        val agent = AgentTestKit.startAgent()
        val fc = FcPeer.tcp(5760)
        try {
            setConfig("mavlink.source", "\"tcp\"")
            // Without a host the tcp source is taken, but no transport opens and fcPort stays
            // empty.
            assertTrue(waitUntil { AgentState.fcSource == "tcp" && !AgentState.transportOpen && AgentState.fcPort == "" })
            setConfig("mavlink.tcp_host", "\"127.0.0.1\"")
            assertTrue(waitUntil { AgentState.fcPort == "tcp:127.0.0.1:5760" && AgentState.mavlinkAlive && fc.payloads(66).isNotEmpty() })
            assertEquals("true", json("/api/status").str("transport_open"))
            fc.dropClient()
            // The agent must first notice the closed socket; the peer keeps listening, so the next
            // wait checks that it dials again without any config change.
            assertTrue(waitUntil { !AgentState.transportOpen })
            assertTrue(waitUntil { AgentState.transportOpen && AgentState.fcConnected })
            assertTrue(FcPeer.logs("fc").any { "link tcp:127.0.0.1:5760 closed" in it })
        } finally {
            fc.close()
            agent.destroy()
        }
    }

    /** USB FCs are found through the probe table: listed as ports and picked up from the UDP fallback. */
    @Test
    fun usbFcIsProbedFromUdpFallback() {
        val agent = AgentTestKit.startAgent()
        try {
            assertTrue(waitUntil { AgentState.fcPort == "udp:14550" })
            // Robolectric's UsbManager starts with no devices, so the list is empty.
            assertEquals(0, json("/api/mavlink/ports").getValue("ports").jsonArray.size)
            val usb = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))
            usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x046d, 0xc52b, "Keyboard"), true)
            usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x0483, 0x5740, "CubeOrange"), true)
            val ports = json("/api/mavlink/ports").getValue("ports").jsonArray
            // Only the 0x0483/0x5740 device is listed; the keyboard is left out, the path gets a
            // usb: prefix, and the product string becomes the description.
            assertEquals("""[{"path":"usb:/dev/bus/usb/001/002","description":"CubeOrange"}]""", ports.toString())
            // The stand-in's CDC-ACM driver finds no data interface on this device, so opening fails.
            assertTrue(waitUntil(6_000) {
                FcPeer.logs("fc").any { "USB FC detected during UDP fallback" in it } &&
                    FcPeer.logs("fc").any { "connect usb:CubeOrange failed: no CDC data interface" in it }
            })
        } finally {
            agent.destroy()
        }
    }

    /** Two restarts at once (a USB attach and the fallback poll) leave one link loop: one TCP connection to the FC stays open. */
    @Test
    fun concurrentRestartsLeaveOneLink() {
        val agent = AgentTestKit.startAgent()
        val server = ServerSocket(0)
        val open = AtomicInteger()
        // Counts live connections: each reader thread decrements once read hits end of stream or
        // fails, so open equals the sockets the agent still holds.
        thread(isDaemon = true) {
            while (true) {
                val c = runCatching { server.accept() }.getOrNull() ?: break
                open.incrementAndGet()
                thread(isDaemon = true) { runCatching { while (c.getInputStream().read() >= 0) Unit }; open.decrementAndGet() }
            }
        }
        try {
            // Port and host are set before the source, so the tcp link has its full target when it
            // starts.
            setConfig("mavlink.tcp_port", "${server.localPort}")
            setConfig("mavlink.tcp_host", "\"127.0.0.1\"")
            setConfig("mavlink.source", "\"tcp\"")
            assertTrue(waitUntil { AgentState.fcPort.startsWith("tcp:") && open.get() == 1 })
            val fcLink = agent.part<FcLinkManager>("fcLink")
            // Both restarts are launched on runBlocking's single thread and interleave at their
            // suspension points; afterwards exactly one connection must remain open.
            runBlocking { launch { fcLink.restart() }; launch { fcLink.restart() } }
            // The condition is always false, so this is a fixed 3 s pause that gives a second
            // connection time to appear or an old one time to close.
            waitUntil(3_000) { false }
            assertEquals(1, open.get())
        } finally {
            server.close()
            agent.destroy()
        }
    }

    /**
     * The device has no configurations and so no interfaces; the serial reader answers "1" for any
     * package.
     */
    private fun device(name: String, vid: Int, pid: Int, product: String): UsbDevice =
        UsbDevice.Builder(name, vid, pid, 2, 0, 0, "Maker", product, "1.0", arrayOf<UsbConfiguration>(), null,
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "1"
        })
}
