package com.zalsatra.agent

import android.Manifest
import android.app.ActivityManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiAwareManager
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.zip.Deflater

/** Test helpers: the agent as AgentService builds it, HTTP on 127.0.0.1, waiting with the main looper turning. */
object AgentTestKit {
    /** Grants [permissions] as a user would, then runs AgentService.onCreate (its real start). */
    fun startAgent(
        vararg permissions: String = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION),
    ): ServiceController<AgentService> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        deviceHardware()
        return Robolectric.buildService(AgentService::class.java).create()
    }

    /**
     * The phone's hardware that Robolectric lacks: a back camera "0", a front camera "1" and a
     * video/avc encoder (plain Deflate compression standing in for H.264, 640x480 I420 frames),
     * 8 GiB of RAM (2 GiB free), 64 GiB of app storage (16 GiB free),
     * and, on Wi-Fi Aware hardware, a NAN service that hands out a session and its publish/subscribe sessions.
     */
    fun deviceHardware() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 2L shl 30 })
        ShadowStatFs.registerStats(app.filesDir, 16 shl 20, 4 shl 20, 4 shl 20) // 4 KiB blocks
        val cameras = app.getSystemService(CameraManager::class.java)
        if (cameras.cameraIdList.isEmpty()) {
            for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
                val c = ShadowCameraCharacteristics.newCameraCharacteristics()
                shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
                shadowOf(cameras).addCamera(id, c)
            }
        }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(460_800, 462_000) { input, output ->
            Deflater(1).run { setInput(input); finish(); deflate(output); end() }
        })
        val aware: WifiAwareManager? = app.getSystemService(WifiAwareManager::class.java)
        if (aware != null) shadowOf(aware).apply { // none without FEATURE_WIFI_AWARE
            setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(aware, Binder(), 1))
            setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(aware, 1, 1))
            setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(aware, 1, 2))
        }
    }

    /** One of the parts the service built in onCreate (a private field), e.g. `part<VideoPipeline>("video")`. */
    @Suppress("UNCHECKED_CAST")
    fun <T> ServiceController<AgentService>.part(name: String): T =
        AgentService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(get()) as T

    data class Reply(val code: Int, val body: String, val headers: Map<String, List<String>>)

    fun http(
        method: String,
        path: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        port: Int = 8080,
        contentType: String = "application/json",
    ): Reply {
        val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 5_000
        conn.readTimeout = 15_000
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", contentType)
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
        return Reply(code, text, conn.headerFields.filterKeys { it != null })
    }

    /**
     * Runs [block] with System.exit trapped (it throws CancellationException instead, which ends a restarting
     * coroutine quietly); returns the statuses asked for. The uncaught-exception handler (App's watchdog) still
     * runs for other throwables, but what it throws is dropped, so no pool thread dies.
     */
    fun trappingExit(block: (exits: List<Int>) -> Unit): List<Int> {
        val statuses = java.util.concurrent.CopyOnWriteArrayList<Int>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e -> runCatching { handler?.uncaughtException(t, e) } }
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkPermission(perm: java.security.Permission, context: Any?) {}
            override fun checkExit(status: Int) {
                statuses.add(status)
                throw java.util.concurrent.CancellationException("exit($status) trapped")
            }
        })
        try { block(statuses) } finally {
            System.setSecurityManager(null)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        return statuses
    }

    /** Polls [condition] while the main looper turns in step with real time; true once it holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        return condition()
    }
}
