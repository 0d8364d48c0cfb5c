/*
 * Each test starts its own CloudBackend, created with 0, and reads its actual port back through
 * port(). It starts the agent and points it at the backend through PUT /api/config, as a user
 * would. The helpers drive the backend's /admin endpoints to claim the device, queue commands,
 * forget the device or push org config. waitUntil polls agent state while the main looper turns.
 * Every test destroys the agent and stops the backend in finally, so the next test starts fresh.
 */
package com.zalsatra.agent.cloud

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import backend.CloudBackend
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.MainActivity
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URL

/** The relay against the backend stand-in, pointed at it as a user would (PUT /api/config). */
@RunWith(RobolectricTestRunner::class)
class CloudRelayTest {
    /**
     * The agent's API key goes in X-Zalsatra-Key, and the request goes to AgentTestKit.http's
     * default port 8080, the agent's control API.
     */
    private fun put(key: String, value: String) = AgentTestKit.http(
        "PUT", "/api/config", """{"key":"$key","value":"$value"}""", mapOf("X-Zalsatra-Key" to AgentIdentity.apiKey),
    )

    /**
     * The MQTT URL is set empty and the Convex URL is set to the backend on 127.0.0.1.
     */
    private fun point(backend: CloudBackend) {
        put("server.mqtt_url", "")
        put("server.convex_url", "http://127.0.0.1:${backend.port()}")
    }

    private fun admin(backend: CloudBackend, method: String, path: String, body: String? = null) =
        AgentTestKit.http(method, path, body, port = backend.port())

    /**
     * Looks up this device in the backend's map of all devices, keyed by deviceId; the result is
     * null until the agent has registered.
     */
    private fun device(backend: CloudBackend): JsonObject? =
        Json.parseToJsonElement(admin(backend, "GET", "/admin/devices").body).jsonObject[AgentIdentity.deviceId]?.jsonObject

    /**
     * Waits up to 15 s for the agent's registration, has the backend mark the device claimed, then
     * waits up to 15 s more for the agent to see the claim.
     */
    private fun claim(backend: CloudBackend) {
        assertTrue(AgentTestKit.waitUntil(15_000) { device(backend) != null })
        admin(backend, "POST", "/admin/claim?deviceId=${AgentIdentity.deviceId}")
        assertTrue(AgentTestKit.waitUntil(15_000) { AgentIdentity.cloudClaimed })
    }

    @Test
    fun registersUntilClaimedThenShowsEnrolled() {
        val backend = CloudBackend(0)
        val agent = AgentTestKit.startAgent()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            point(backend)
            // The test waits until the claim URL contains this backend's port, which shows it was
            // built from this backend's address.
            assertTrue(AgentTestKit.waitUntil(15_000) { AgentState.claimUrl.contains(":${backend.port()}/claim") })
            val claimUrl = AgentState.claimUrl
            val views = (activity.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView)
                .getChildAt(0) as LinearLayout
            val dashboard = views.getChildAt(0) as TextView
            val qr = views.getChildAt(1) as ImageView
            // Returns null while the view holds no bitmap; QRCodeReader.decode throws rather than
            // returning null when the image has no readable code.
            fun qrText(): String? {
                val bitmap = (qr.drawable as? BitmapDrawable)?.bitmap ?: return null
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
                return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
            }
            // The && keeps decoding from running until the QR view is visible.
            assertTrue(AgentTestKit.waitUntil(2_000) { qr.visibility == View.VISIBLE && qrText() == claimUrl })
            // The /pair page carries the URL HTML-escaped, so each & appears as &amp;.
            assertTrue(AgentTestKit.http("GET", "/pair").body.contains(claimUrl.replace("&", "&amp;")))
            assertTrue(dashboard.text.contains("UNCLAIMED"))
            // While the device is unclaimed, the backend has counted no status reports from it.
            assertEquals(0, device(backend)!!["statusCount"]!!.jsonPrimitive.int)

            // The user opens the claim URL; the agent learns it at its next registration.
            assertEquals(200, admin(backend, "GET", URL(claimUrl).file).code)
            assertTrue(AgentTestKit.waitUntil(15_000) { AgentIdentity.cloudClaimed })
            assertTrue(AgentTestKit.waitUntil(2_000) { dashboard.text.contains("ENROLLED") && qr.visibility == View.GONE })
            // The status count must rise above zero after the claim, while it was 0 before it.
            assertTrue(AgentTestKit.waitUntil(10_000) { device(backend)!!["statusCount"]!!.jsonPrimitive.int > 0 })
        } finally {
            activity.destroy()
            agent.destroy()
            backend.stop()
        }
    }

    @Test
    fun queuedCommandsRunOnceAndAreAcked() {
        val backend = CloudBackend(0)
        val agent = AgentTestKit.startAgent()
        try {
            point(backend)
            claim(backend)
            // linkedMapOf keeps insertion order, so the commands are queued and their acks checked
            // in this order, with the relay restart last.
            val expected = linkedMapOf(
                """{"command":"camera_list"}""" to "completed ok cameras",
                """{"command":"get_services"}""" to "completed ok zalsatra-cloud",
                """{"command":"get_logs","args":{"limit":1}}""" to "completed ok logs",
                """{"command":"restart_service","args":{"name":"nope"}}""" to "failed unknown service: nope",
                """{"command":"send_command","args":{"cmd":"arm"}}""" to "completed arm command sent",
                """{"command":"set_video_power","args":{"enabled":false}}""" to "completed camera off",
                """{"command":"set_video_composite","args":{"layout":"stacked"}}""" to "completed layout stacked",
                """{"command":"set_video_composite","args":{"layout":"diagonal"}}""" to "failed bad layout: diagonal",
                """{"command":"fly_to_moon"}""" to "failed not implemented: fly_to_moon",
                // Restarting the relay ends the loop that runs the command: it is still acked.
                """{"command":"restart_service","args":{"name":"zalsatra-cloud"}}""" to "completed zalsatra-cloud restarted",
            )
            // Each command is POSTed to the backend's queue first; the _id the backend returns is
            // kept so that command's ack can be looked up.
            val ids = expected.keys.associateWith {
                Json.parseToJsonElement(admin(backend, "POST", "/admin/command?deviceId=${AgentIdentity.deviceId}", it).body)
                    .jsonObject["_id"]!!.jsonPrimitive.content
            }
            for ((cmd, want) in expected) {
                // The ack lookup returns 200 once an ack for that id exists, so the poll ends when
                // the agent has acked it.
                assertTrue(cmd, AgentTestKit.waitUntil(15_000) { admin(backend, "GET", "/admin/ack?id=${ids[cmd]}").code == 200 })
                val ack = Json.parseToJsonElement(admin(backend, "GET", "/admin/ack?id=${ids[cmd]}").body).jsonObject
                // For example, "failed unknown service: nope" splits into the status "failed" and
                // the message "unknown service: nope".
                val (status, message) = want.split(" ", limit = 2)
                assertEquals(cmd, status, ack["status"]!!.jsonPrimitive.content)
                // The result message and the data field are joined, and each space-separated word
                // of the expected message must appear somewhere in that text, e.g. "ok" and
                // "cameras" for camera_list.
                val text = ack["result"]!!.jsonObject["message"]!!.jsonPrimitive.content + " " + ack["data"]
                assertTrue("$cmd: $text", message.split(" ").all { it in text })
            }
            // The two video commands must also leave their values in AgentConfig, not only in
            // their acks.
            assertEquals("false", AgentConfig.getString("video.enabled"))
            assertEquals("stacked", AgentConfig.getString("video.composite"))

            // Forgotten by the backend: the claim is reset and the agent registers a fresh code.
            val code = AgentIdentity.pairingCode()
            val forgotten = admin(backend, "POST", "/admin/forget?deviceId=${AgentIdentity.deviceId}").body
            assertTrue(AgentTestKit.waitUntil(15_000) { !AgentIdentity.cloudClaimed })
            // A new pairing code in the backend's record shows that the agent registered again
            // after its claim was reset.
            assertTrue(AgentTestKit.waitUntil(10_000) { device(backend)!!["pairingCode"]!!.jsonPrimitive.content != code })
            val id = Json.parseToJsonElement(forgotten).jsonObject["_id"]!!.jsonPrimitive.content
            // The forget request's response also carries an _id, and the backend answers 404 when
            // asked for an ack under that id.
            assertEquals(404, admin(backend, "GET", "/admin/ack?id=$id").code)
        } finally {
            agent.destroy()
            backend.stop()
        }
    }

    @Test
    fun orgConfigLandsInOrgAndTheSwarmHashFollows() {
        val backend = CloudBackend(0)
        // Takes the orgHash from the first "SwarmMeshRouter started" entry among up to 2000 log
        // entries that LogStore.query returns; first() throws if no such entry exists.
        fun meshHash() = LogStore.query(null, 2000).map { it["message"]!!.jsonPrimitive.content }
            .first { it.startsWith("SwarmMeshRouter started") }.substringAfter("orgHash: ")
        var agent = AgentTestKit.startAgent()
        try {
            val before = meshHash()
            // Every step that leads to the agent's exitProcess runs inside trappingExit, so the
            // exit is recorded as a status instead of ending the test JVM.
            val exits = AgentTestKit.trappingExit {
                point(backend)
                claim(backend)
                admin(backend, "POST", "/admin/config?deviceId=${AgentIdentity.deviceId}",
                    """{"orgId":"org-alpha","orgSecretKey":"k1","orgSecretKeyPrev":"k0"}""")
                assertTrue(AgentTestKit.waitUntil(15_000) { AgentConfig.getString("org.secret_key_prev") == "k0" })
                assertEquals("org-alpha", AgentConfig.getString("org.id"))
                assertEquals("k1", AgentConfig.getString("org.secret_key"))
                // The agent asks for its restart (exitProcess 500 ms on), so the swarm reads the new org.
                AgentTestKit.waitUntil(3_000) { false }
            }
            // A status of 0 shows the agent asked for its restart after the org config arrived.
            assertTrue("exits $exits", 0 in exits)
            agent.destroy()
            // The fresh start builds the swarm mesh again from AgentConfig, so its logged orgHash
            // must now differ from the one read before the org was set.
            agent = AgentTestKit.startAgent()
            assertNotEquals(before, meshHash())
        } finally {
            agent.destroy()
            backend.stop()
        }
    }
}
