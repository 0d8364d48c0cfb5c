/*
 * Exercises the agent's HTTP discovery, pairing and API-key rules through AgentTestKit.http, with
 * a freshly started agent for each test. Discovery routes are checked against AgentState and
 * AgentIdentity. Pairing is walked from the unpaired page through a claim, a refused second claim,
 * and an unpair that rotates the key. Key checking is shown to switch on only after a claim or
 * when the device is cloud-claimed. Each test destroys its agent in finally and resets the
 * AgentState fields it set.
 */
package com.zalsatra.agent.http

import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.http
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

@RunWith(RobolectricTestRunner::class)
class DiscoveryPairingTest {
    private fun obj(r: AgentTestKit.Reply) = Json.parseToJsonElement(r.body).jsonObject
    /**
     * A missing field throws a NullPointerException rather than failing an assertion, but it still
     * fails the test.
     */
    private fun str(r: AgentTestKit.Reply, key: String) = obj(r)[key]!!.jsonPrimitive.content

    /** The public discovery routes answer from AgentState and AgentIdentity. */
    @Test
    fun discoveryRoutesAnswer() {
        val agent = AgentTestKit.startAgent()
        try {
            val health = http("GET", "/healthz")
            assertEquals("ok", str(health, "status"))
            assertEquals(AgentState.AGENT_VERSION, str(health, "agent_version"))
            // This matches raw JSON text, so the capabilities list must serialize exactly as a
            // one-element array with no spaces.
            assertTrue(http("GET", "/api/version").body.contains("\"capabilities\":[\"status.full\"]"))
            assertEquals(AgentIdentity.deviceId, str(http("GET", "/api/ping"), "device_id"))
            // Set directly on AgentState to show that /api/swarm reads it live; it is reset in
            // finally so it does not carry into other tests.
            AgentState.swarmLteActive = true
            assertEquals("true", str(http("GET", "/api/swarm"), "lte_gateway_active"))
        } finally {
            AgentState.swarmLteActive = false
            agent.destroy()
        }
    }

    /** Info, the pairing page (with the claim QR once a claim URL is known), claim and unpair. */
    @Test
    fun pairingClaimAndUnpair() {
        val agent = AgentTestKit.startAgent()
        try {
            assertEquals("false", str(http("GET", "/api/pairing/info"), "paired"))
            assertTrue(http("GET", "/pair").body.contains("Waiting for a cloud connection"))
            // Once a claim URL is known, the pairing page becomes HTML carrying an SVG (the claim
            // QR) and the URL itself.
            AgentState.claimUrl = "https://cloud.example/claim/abc"
            val page = http("GET", "/pair")
            assertTrue(page.headers["Content-Type"].toString().contains("text/html"))
            assertTrue(page.body.contains("<svg") && page.body.contains("https://cloud.example/claim/abc"))

            // A claim body without user_id is refused with 400.
            assertEquals(400, http("POST", "/api/pairing/claim", "{}").code)
            val claim = http("POST", "/api/pairing/claim", """{"user_id":"alice"}""")
            assertEquals(200, claim.code)
            val key = str(claim, "api_key")
            // The claim returns the device's current API key, which later requests must send in
            // X-Zalsatra-Key.
            assertEquals(AgentIdentity.apiKey, key)
            assertEquals(AgentIdentity.deviceId, str(claim, "device_id"))
            assertTrue(str(claim, "mdns_host").endsWith(".local") && str(claim, "name").isNotEmpty())
            // A second claim while paired gets 409 already_paired, and the first owner_id stays in
            // place.
            val other = http("POST", "/api/pairing/claim", """{"user_id":"bob"}""")
            assertEquals(409, other.code)
            assertEquals("already_paired", str(other, "error"))
            assertEquals("alice", str(http("GET", "/api/pairing/info"), "owner_id"))
            assertTrue(http("GET", "/pair").body.contains("already paired"))

            // Unpair takes the key in the header; afterwards the old key no longer equals
            // AgentIdentity.apiKey, so the key has been replaced.
            val unpair = http("POST", "/api/pairing/unpair", headers = mapOf("X-Zalsatra-Key" to key))
            assertEquals("unpaired", str(unpair, "message"))
            assertEquals(false, AgentIdentity.paired)
            assertNotEquals(key, AgentIdentity.apiKey)
        } finally {
            AgentState.claimUrl = ""
            agent.destroy()
        }
    }

    /** Open before pairing; afterwards the key is needed outside the public paths. */
    @Test
    fun apiKeyGuardsRoutesOncePaired() {
        val agent = AgentTestKit.startAgent()
        try {
            // While unpaired, the guarded routes answer without any key.
            assertEquals(200, http("GET", "/api/config").code)
            // The claim route itself needs no key; this is how the key is obtained.
            val key = str(http("POST", "/api/pairing/claim", """{"user_id":"alice"}"""), "api_key")
            val denied = http("GET", "/api/config")
            assertEquals(401, denied.code)
            assertEquals("unauthorized", str(denied, "error"))
            // A key with one extra leading character is refused, so the whole value must match.
            assertEquals(401, http("GET", "/api/status", headers = mapOf("X-Zalsatra-Key" to "x$key")).code)
            assertEquals(200, http("GET", "/api/config", headers = mapOf("X-Zalsatra-Key" to key)).code)
            // /api/version stays open without a key even with a query string attached.
            assertEquals(200, http("GET", "/api/version?probe=1").code)
            // A CORS preflight sent without a key must still get 200 and an Allow-Origin header,
            // because browsers send preflights without custom headers such as X-Zalsatra-Key.
            val preflight = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI("http://127.0.0.1:8080/api/config"))
                    .method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                    .header("Origin", "http://gs.example")
                    .header("Access-Control-Request-Method", "PUT")
                    .header("Access-Control-Request-Headers", "X-Zalsatra-Key").build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            assertEquals(200, preflight.statusCode())
            assertTrue(preflight.headers().firstValue("Access-Control-Allow-Origin").isPresent)

            // Unpaired the routes open again; a cloud-claimed device needs the key and refuses open claims.
            http("POST", "/api/pairing/unpair", headers = mapOf("X-Zalsatra-Key" to key))
            assertEquals(200, http("GET", "/api/config").code)
            // cloudClaimed alone, with no local pairing, brings back the key check and makes local
            // claims fail with 409 cloud_claimed.
            AgentIdentity.cloudClaimed = true
            assertEquals(401, http("GET", "/api/config").code)
            val claim = http("POST", "/api/pairing/claim", """{"user_id":"alice"}""")
            assertEquals(409, claim.code)
            assertEquals("cloud_claimed", str(claim, "error"))
        } finally {
            agent.destroy()
        }
    }
}
