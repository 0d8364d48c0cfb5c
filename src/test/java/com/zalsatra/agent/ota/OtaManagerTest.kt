/*
 * Drives the agent's OTA flow through its HTTP control API against a local server that serves
 * three manifests and one APK. The manifest URL is switched in config before each step.
 * `/api/ota/check` compares the manifest's version, and `/api/ota/install` runs in the background
 * while the test polls `/api/ota` or the log. The steps cover an update that is not newer, a
 * sha256 that does not match, and a good update that ends in one committed PackageInstaller
 * session.
 */
package com.zalsatra.agent.ota

import com.sun.net.httpserver.HttpServer
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.LogStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.security.MessageDigest

/** OTA through the control API, against a manifest and APK served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class OtaManagerTest {
    @Test
    fun checksInstallsAndRefusesAWrongHash() {
        // The APK body is 70,000 deterministic bytes, so its SHA-256 is fixed for the whole test.
        val apk = ByteArray(70_000) { (it * 31).toByte() }
        // The hex digest is lowercase with two digits per byte. `/new.json` uppercases it to check
        // that a hash differing only in case is still accepted.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // Port 0 lets the OS pick a free port. `base` reads that port back, so it is only known
        // after `create`.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        // Each path gets one fixed handler that sends status 200 with the exact body length and
        // then closes the exchange.
        fun serve(path: String, body: ByteArray) = server.createContext(path) {
            it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.write(body); it.close()
        }
        fun manifest(code: Int, hash: String) =
            """{"version_name":"0.$code.0","version_code":$code,"apk_url":"$base/agent.apk","sha256":"$hash"}""".toByteArray()
        serve("/agent.apk", apk)
        serve("/old.json", manifest(1, sha))
        // Prefixing "0" and keeping 64 characters gives a hash of valid length and format that
        // differs from the real one, so only the digest comparison can reject it.
        serve("/bad.json", manifest(2, "0$sha".take(64)))
        serve("/new.json", manifest(2, sha.uppercase()))
        server.start()
        val installer = RuntimeEnvironment.getApplication().packageManager.packageInstaller
        val agent = AgentTestKit.startAgent()
        fun status(method: String, path: String) = Json.parseToJsonElement(AgentTestKit.http(method, path).body).jsonObject
        // Each step points `ota.manifest_url` at one of the served manifests through the config
        // API before it checks or installs.
        fun use(manifest: String) = AgentTestKit.http("PUT", "/api/config", """{"key":"ota.manifest_url","value":"$base$manifest"}""")
        try {
            // Not newer: nothing to install.
            use("/old.json")
            assertEquals("up_to_date", status("POST", "/api/ota/check")["status"]!!.jsonPrimitive.content)
            // With version code 1 there is nothing newer, so install answers at once with a
            // message instead of starting a download.
            assertTrue(status("POST", "/api/ota/install")["message"].toString().contains("no update available"))

            // A wrong sha256 is refused before anything reaches the installer.
            use("/bad.json")
            assertEquals("update_available", status("POST", "/api/ota/check")["status"]!!.jsonPrimitive.content)
            // Install returns before the download finishes. The outcome is read by polling `GET
            // /api/ota` until the status turns to "error".
            status("POST", "/api/ota/install")
            assertTrue(AgentTestKit.waitUntil(10_000) { status("GET", "/api/ota")["status"]!!.jsonPrimitive.content == "error" })
            assertTrue(status("GET", "/api/ota")["message"].toString().contains("sha256 mismatch"))
            // Zero sessions shows that the hash check rejected the APK before any PackageInstaller
            // session was opened.
            assertEquals(0, installer.allSessions.size)

            // Newer with a matching sha256: downloaded and committed to a PackageInstaller session.
            use("/new.json")
            val checked = status("POST", "/api/ota/check")
            assertEquals("0.2.0", checked["latest_version"]!!.jsonPrimitive.content)
            status("POST", "/api/ota/install")
            // Success is detected through the "session committed" log entry, because the install
            // runs in the background.
            assertTrue(AgentTestKit.waitUntil(10_000) { LogStore.query(null, 2000).any { it["message"].toString().contains("session committed") } })
            val session = installer.allSessions.single()
            assertEquals(RuntimeEnvironment.getApplication().packageName, session.appPackageName)
        } finally {
            // The agent is destroyed before the HTTP server stops, and both happen even when an
            // assertion fails.
            agent.destroy()
            server.stop(0)
        }
    }
}
