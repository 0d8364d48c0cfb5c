/*
 * Checks a JSON manifest for a newer version code, downloads the APK it names, verifies its
 * SHA-256 and installs it over this package through a PackageInstaller session. check must run
 * first, because it fills the manifest fields that install reads. Both methods update the status
 * and message fields that statusJson reports. check suspends on the IO dispatcher, while install
 * returns at once and works in a coroutine launched on the given scope. Failures are caught and
 * become an "error" status with a message and a log entry rather than being thrown.
 */
package com.zalsatra.agent.ota

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.zalsatra.agent.BuildConfig
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.LogStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Over-the-air self-update. Pulls a manifest, downloads the newer agent APK,
 * verifies it, and installs it via PackageInstaller without requiring user action.
 *
 * Manifest JSON:  { "version_name": "...", "version_code": 2, "apk_url": "...",
 *                   "sha256": "..." }
 */
class OtaManager(private val context: Context, private val scope: CoroutineScope) {

    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient()

    /**
     * These fields are written on IO threads and read by statusJson from any caller, so they are
     * marked volatile.
     */
    @Volatile private var status = "idle"
    @Volatile private var message = ""
    @Volatile private var latestName: String? = null
    @Volatile private var latestCode: Int? = null
    @Volatile private var apkUrl: String? = null
    @Volatile private var sha256: String? = null

    fun isDeviceOwner(): Boolean =
        (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isDeviceOwnerApp(context.packageName)

    fun statusJson(): JsonObject = buildJsonObject {
        put("status", status)
        put("current_version", BuildConfig.VERSION_NAME)
        latestName?.let { put("latest_version", it) }
        // A missing version code counts as 0, so there is no update; manifest code 2 against
        // current code 1 gives true.
        put("update_available", (latestCode ?: 0) > BuildConfig.VERSION_CODE)
        put("device_owner", isDeviceOwner())
        if (message.isNotEmpty()) put("message", message)
    }

    /** Fetch the manifest and record whether an update is available. */
    suspend fun check() {
        val url = AgentConfig.getString("ota.manifest_url")
        // An empty setting sets an error status and returns before any network call.
        if (url.isEmpty()) {
            status = "error"; message = "ota.manifest_url is not configured"; return
        }
        status = "checking"; message = ""
        withContext(Dispatchers.IO) {
            runCatching {
                http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    val body = resp.body?.string() ?: error("empty manifest")
                    val m = json.parseToJsonElement(body).jsonObject
                    latestName = m["version_name"]?.jsonPrimitive?.content
                    latestCode = m["version_code"]?.jsonPrimitive?.intOrNull
                    apkUrl = m["apk_url"]?.jsonPrimitive?.content
                    sha256 = m["sha256"]?.jsonPrimitive?.content
                }
                // This runs only if the request and parse did not throw, so a failure lands in
                // onFailure with status "error".
                status = if ((latestCode ?: 0) > BuildConfig.VERSION_CODE) "update_available" else "up_to_date"
                LogStore.info("ota", "check: latest=${latestName} (${latestCode}), current=${BuildConfig.VERSION_CODE}")
            }.onFailure {
                status = "error"; message = "manifest fetch failed: ${it.message}"
                LogStore.warn("ota", message)
            }
        }
    }

    /** Download the APK and commit the install. Sets an error status unless an update is available. */
    fun install() {
        val url = apkUrl
        // Requires a completed check that found an APK URL and a version code above the current
        // one; otherwise it records an error and launches nothing.
        if (url == null || (latestCode ?: 0) <= BuildConfig.VERSION_CODE) {
            status = "error"; message = "no update available — run check first"; return
        }
        status = "downloading"; message = ""
        scope.launch(Dispatchers.IO) {
            runCatching {
                // The expected hash is trimmed and lowercased so it compares equal to the
                // lowercase hex built below.
                val expected = sha256?.trim()?.lowercase(Locale.ROOT)
                // This is the standard check function; a blank hash throws IllegalStateException,
                // which aborts the install through onFailure.
                check(!expected.isNullOrEmpty()) { "manifest has no sha256" }
                // The same cache file is overwritten on every install attempt.
                val apk = File(context.cacheDir, "ota-update.apk")
                http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    apk.outputStream().use { out -> resp.body?.byteStream()?.copyTo(out) }
                }
                val actual = apk.inputStream().use { input ->
                    val md = MessageDigest.getInstance("SHA-256")
                    // Hashes the file in 64 KiB chunks, so the whole APK is never held in memory.
                    val buf = ByteArray(64 * 1024)
                    while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
                    // Each of the 32 digest bytes becomes two lowercase hex digits, giving a
                    // 64-character string.
                    md.digest().joinToString("") { "%02x".format(it) }
                }
                check(actual == expected) {
                    // On a mismatch the downloaded file is deleted before the exception is thrown,
                    // so an unverified APK is never passed to the installer.
                    apk.delete()
                    "sha256 mismatch: $actual != $expected"
                }
                status = "installing"
                commitSession(apk)
                LogStore.info("ota", "install session committed")
            }.onFailure {
                status = "error"; message = "install failed: ${it.message}"
                LogStore.error("ota", message)
            }
        }
    }

    @Throws(IOException::class)
    private fun commitSession(apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Restricts the session to this app's own package name.
        params.setAppPackageName(context.packageName)
        // On API 31+ ask for the install to proceed without user action.
        if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(
            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
        )
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("agent.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to disk before the session is committed.
                session.fsync(out)
            }
            // Using the session id as the request code keeps the broadcast for each session
            // distinct. On API 31 and above the intent must be mutable so the installer can add
            // its result extras.
            val cb = PendingIntent.getBroadcast(
                context, sessionId,
                Intent(context, PackageInstallReceiver::class.java),
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            )
            // Commit starts the install asynchronously, and its outcome is delivered to
            // PackageInstallReceiver.
            session.commit(cb.intentSender)
        }
    }

    /** Restart the agent process. */
    fun restartAgent() {
        scope.launch {
            LogStore.info("ota", "agent restart requested")
            // After 500 ms the whole process exits with code 0, cutting off anything still running
            // in the scope.
            delay(500)
            exitProcess(0)
        }
    }
}
