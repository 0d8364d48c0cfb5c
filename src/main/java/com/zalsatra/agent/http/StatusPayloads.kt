/*
 * Builds the JSON bodies that describe the agent: health, board, status, telemetry, system
 * resources, services, video, cameras, pairing and command results. Every call reads live values
 * from AgentState, AgentIdentity, AgentConfig, ServiceRegistry, VideoRuntime or the router, so two
 * calls can disagree if that state changes in between. Only the date formatter is kept between
 * calls. Payloads are built from one another: status() nests board() and health(), fullStatus()
 * flattens status() and adds more sections, and cameraPeripherals() reads back the output of
 * cameras().
 */
package com.zalsatra.agent.http

import android.content.Context
import android.os.Build
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.ServiceRegistry
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.video.VideoRuntime
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * JSON views of the device's state, built with kotlinx.serialization's
 * JsonObject builders so callers don't have to care about
 * Map<String, Any?> nesting.
 */
object StatusPayloads {

    /**
     * SimpleDateFormat is not thread-safe, so this one shared instance is locked on itself
     * wherever it is used. It is fixed to UTC so the literal 'Z' suffix is accurate.
     */
    private val isoFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * When no stats sample exists, each percentage falls back to 0.0. Temperature is written as an
     * explicit JSON null, so the key is always present.
     */
    fun health(): JsonObject = buildJsonObject {
        val s = AgentState.stats
        put("cpu_percent", s?.cpuPercent ?: 0.0)
        put("memory_percent", s?.memoryPercent ?: 0.0)
        put("disk_percent", s?.diskPercent ?: 0.0)
        if (s?.temperature != null) put("temperature", s.temperature) else put("temperature", JsonNull)
        // The timestamp is taken at build time, not at the time the stats were sampled.
        put("timestamp", synchronized(isoFmt) { isoFmt.format(Date()) })
    }

    /**
     * Unlike health(), this leaves out ram_mb and cpu_cores entirely when there are no stats,
     * instead of writing zeros.
     */
    fun board(): JsonObject = buildJsonObject {
        put("name", AgentState.boardName())
        put("model", Build.MODEL)
        put("vendor", Build.MANUFACTURER)
        put("soc", Build.HARDWARE)
        // If the device reports no supported ABIs, arch falls back to "arm64-v8a".
        put("arch", Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a")
        put("tier", 2)
        val s = AgentState.stats
        if (s != null) {
            put("ram_mb", s.memoryTotalMb)
            put("cpu_cores", s.cpuCores)
        }
    }

    /**
     * Nests the board() and health() objects under "board" and "health", so each is rebuilt on
     * every status call.
     */
    fun status(context: Context): JsonObject = buildJsonObject {
        put("version", AgentState.AGENT_VERSION)
        put("uptime_seconds", AgentState.uptimeSeconds)
        put("board", board())
        put("health", health())

        put("fc_connected", AgentState.fcConnected)
        put("fc_port", AgentState.fcPort)
        put("fc_baud", AgentState.fcBaud)
        put("transport_open", AgentState.transportOpen)
        put("mavlink_alive", AgentState.mavlinkAlive)
        val age = AgentState.heartbeatAgeS
        // A missing heartbeat age becomes an explicit null, so the key is never dropped.
        if (age != null) put("heartbeat_age_s", age) else put("heartbeat_age_s", JsonNull)
        put("fc_source", AgentState.fcSource)
        put("fc_link_hint", AgentState.fcLinkHint)
        put("fc_firmware", AgentState.fcFirmware)

        // A negative latency is left out entirely; zero and above are reported.
        if (AgentState.cloudLatencyMs >= 0) put("cloud_latency_ms", AgentState.cloudLatencyMs)
        put("device_id", AgentIdentity.deviceId)
        put("profile", "drone")
        put("runtime_mode", "native")

        // The claim URL appears only when the device is neither paired nor cloud-claimed and a URL
        // is actually set.
        if (isClaimable() && AgentState.claimUrl.isNotEmpty()) {
            put("claim_url", AgentState.claimUrl)
        }

        // MAVLink-over-WebSocket relay.
        put("mavlink_ws_port", AgentState.MAVLINK_WS_PORT)
        val ip = AgentState.localIp(context)
        if (ip != null) {
            put("mavlink_ws_url", "ws://$ip:${AgentState.MAVLINK_WS_PORT}/")
        }
    }

    fun fullStatus(context: Context, router: MavlinkRouter): JsonObject = buildJsonObject {
        val base = status(context)
        // Copy every status field to the top level.
        for ((k, v) in base) put(k, v)
        put("services", servicesArray())
        // "resources" is a key-by-key copy of system().
        put("resources", buildJsonObject {
            val sys = system()
            for ((k, v) in sys) put(k, v)
        })
        put("video", video(context))
        // Vision capability advertisement.
        put("capabilities", buildJsonObject {
            // Availability depends only on whether a backend is set. The backend name and the
            // model id are each added only when present.
            put("visionAvailable", VideoRuntime.visionBackend != null)
            if (VideoRuntime.visionBackend != null) put("visionBackend", VideoRuntime.visionBackend)
            if (VideoRuntime.visionModelId != null) put("visionActiveModel", VideoRuntime.visionModelId)
            put("visionDetectionsPerSec", VideoRuntime.detectionsPerSec)
        })
        // Swarm time-sync status.
        put("swarm_time_sync", buildJsonObject {
            put("stratum", AgentState.swarmTimeSyncStratum)
            put("offset_ms", AgentState.swarmTimeSyncOffsetMs)
            put("rtt_ms", AgentState.swarmTimeSyncRttMs)
            put("source", AgentState.swarmTimeSyncSource)
            // The stratum is treated as synced at 4 or below. For example, stratum 3 gives true
            // and stratum 5 gives false.
            put("is_synced", AgentState.swarmTimeSyncStratum <= 4)
        })
        // Hardware profile snapshot: AI chip name, camera inventory,
        // root state and RF capabilities.
        put("hardware_profile", buildJsonObject {
            // When no hardware profile has been collected, these fields fall back to Build values,
            // "Unknown" or false. Root and diag access are read separately from AgentState.
            val hw = AgentState.hardwareProfile
            put("device_model", hw?.deviceModel ?: Build.MODEL)
            put("manufacturer", hw?.manufacturer ?: Build.MANUFACTURER)
            put("ai_chip", hw?.aiChipName ?: "Unknown")
            put("has_dual_camera", hw?.hasDualCamera ?: false)
            put("has_front_camera", hw?.hasFrontCamera ?: false)
            put("has_back_camera", hw?.hasBackCamera ?: false)
            put("is_rooted", AgentState.isRooted)
            put("has_diag_access", AgentState.hasDiagAccess)
            put("has_dual_freq_gnss", hw?.hasDualFreqGnss ?: false)
            put("has_wifi_aware", hw?.hasWifiAware ?: false)
            put("has_wifi_rtt", hw?.hasWifiRtt ?: false)
        })
        // Latest decoded telemetry from the router.
        put("telemetry", telemetry(router))
    }

    /** LAN-direct WHEP URL for the given feed path, or null when the video
     *  pipeline isn't running or there is no local IP. */
    private fun whepUrl(context: Context, feedPath: String = "main"): String? {
        val state = VideoRuntime.state
        if (state != "running") return null
        val ip = AgentState.localIp(context) ?: return null
        return "http://$ip:${VideoRuntime.WHEP_PORT}/${feedPath}/whep"
    }

    /**
     * Telemetry snapshot read from the MavlinkRouter's
     * [com.zalsatra.agent.mavlink.TelemetryDecoder] accumulator.
     */
    fun telemetry(router: MavlinkRouter): JsonObject = buildJsonObject {
        // Values are copied straight from the router's telemetry object as they are at this
        // moment.
        val t = router.telemetry
        put("lat", t.lat)
        put("lon", t.lon)
        put("alt", t.altMsl)
        put("relative_alt", t.altRel)
        put("heading", t.heading)
        put("groundspeed", t.groundspeed)
        put("airspeed", t.airspeed)
        put("roll", t.roll)
        put("pitch", t.pitch)
        put("yaw", t.yaw)
        put("battery_voltage", t.batteryVoltage)
        put("battery_current", t.batteryCurrent)
        put("battery_remaining", t.batteryRemaining)
        put("gps_fix", t.gpsFix)
        put("satellites", t.satellites)
        put("mode", t.mode)
        put("armed", t.armed)
    }

    /**
     * Holds the same fallbacks as health(), plus absolute memory and disk sizes. battery_percent
     * is left out when it is null.
     */
    fun system(): JsonObject = buildJsonObject {
        val s = AgentState.stats
        put("cpu_percent", s?.cpuPercent ?: 0.0)
        put("memory_percent", s?.memoryPercent ?: 0.0)
        put("memory_used_mb", s?.memoryUsedMb ?: 0.0)
        put("memory_total_mb", s?.memoryTotalMb ?: 0.0)
        put("memory_available_mb", s?.memoryAvailableMb ?: 0.0)
        put("disk_percent", s?.diskPercent ?: 0.0)
        put("disk_used_gb", s?.diskUsedGb ?: 0.0)
        put("disk_total_gb", s?.diskTotalGb ?: 0.0)
        if (s?.temperature != null) put("temperature", s.temperature) else put("temperature", JsonNull)
        s?.batteryPercent?.let { put("battery_percent", it) }
    }

    fun servicesArray(): JsonArray = buildJsonArray {
        for (e in ServiceRegistry.all()) {
            add(buildJsonObject {
                put("name", e.name)
                put("state", e.state)
                // The same state value is written under both "state" and "status".
                put("status", e.state)
                put("category", e.category)
                // Uptime is reported only for running services with a positive start time. It uses
                // integer division, so a start 90,500 ms ago gives 90.
                if (e.state == "running" && e.startedAt > 0) {
                    put("uptime_seconds", (System.currentTimeMillis() - e.startedAt) / 1000)
                }
            })
        }
    }

    fun video(context: Context): JsonObject = buildJsonObject {
        val s = VideoRuntime.state
        val live = s == "running"
        // The first feed flagged primary is used. If no feed is flagged, whep_url is null even
        // while the pipeline runs.
        val primary = VideoRuntime.feeds.firstOrNull { it.primary }
        put("state", s)
        // Single WHEP URL, pointing at the primary feed; null when the
        // pipeline isn't running.
        val whep = if (primary != null) whepUrl(context, primary.whepPath) else null
        if (whep != null) put("whep_url", whep) else put("whep_url", JsonNull)
        if (VideoRuntime.encoder != null) put("encoder", VideoRuntime.encoder) else put("encoder", JsonNull)
        // Every feed with its own WHEP URL.
        put("feeds", buildJsonArray {
            for (f in VideoRuntime.feeds) {
                add(buildJsonObject {
                    put("feed_id", f.feedId)
                    put("camera_id", f.cameraId)
                    put("primary", f.primary)
                    // Each feed gets its own URL, and all of them are null unless the pipeline
                    // state is "running".
                    val u = whepUrl(context, f.whepPath)
                    if (u != null) put("whep_url", u) else put("whep_url", JsonNull)
                    // Label and facing are added only when a camera with the feed's cameraId
                    // exists in the inventory.
                    val desc = camera(f.cameraId)
                    if (desc != null) {
                        put("label", desc.label)
                        put("facing", desc.facing)
                    }
                })
            }
        })
        // This is the current number of feeds, as opposed to the advertised maximum on the next
        // line.
        put("max_concurrent", VideoRuntime.feeds.size)
        put("max_concurrent_advertised", VideoRuntime.maxConcurrentAdvertised)
        if (VideoRuntime.compositeLayout != null) put("composite", VideoRuntime.compositeLayout) else put("composite", JsonNull)

        // Camera master switch, read live from agent config, plus the
        // camera inventory and assignments.
        put("camera_enabled", AgentConfig.getString("video.enabled", "true") != "false")
        // Same structure as cameras(), built inline here.
        put("cameras", buildJsonObject {
            put("cameras", camerasArray())
            put("assignments", buildJsonObject {
                for (f in VideoRuntime.feeds) {
                    put(f.feedId, "camera2:${f.cameraId}")
                }
            })
        })

        put("mediamtx", buildJsonObject {
            // Reports the same "running" check used for the WHEP URLs.
            put("running", live)
            put("webrtc_port", VideoRuntime.WHEP_PORT)
        })
    }

    /**
     * Camera list + per-feed assignments ({feedId: "camera2:<cameraId>"}).
     */
    fun cameras(): JsonObject = buildJsonObject {
        put("cameras", camerasArray())
        put("assignments", buildJsonObject {
            for (f in VideoRuntime.feeds) {
                put(f.feedId, "camera2:${f.cameraId}")
            }
        })
    }

    private fun camerasArray(): JsonArray = buildJsonArray {
        // Index feeds by camera_id so each camera entry can carry the id
        // of the feed it's assigned to as its hardware_role.
        val byCam = VideoRuntime.feeds.associateBy { it.cameraId }
        for (c in VideoRuntime.cameras) {
            add(buildJsonObject {
                put("name", c.label)
                put("label", c.label)
                // Uses the same "camera2:" prefix as the assignments map, so device_path values
                // match assignment values.
                put("device_path", "camera2:${c.id}")
                put("type", c.facing)
                put("facing", c.facing)
                put("resolution", c.resolution)
                // A camera with no assigned feed gets an empty role string.
                put("hardware_role", byCam[c.id]?.feedId ?: "")
            })
        }
    }

    /**
     * Returns the first camera whose id matches, or null when none does.
     */
    private fun camera(id: String) = VideoRuntime.cameras.firstOrNull { it.id == id }

    fun pairingInfo(context: Context): JsonObject = buildJsonObject {
        put("device_id", AgentIdentity.deviceId)
        put("name", agentName())
        put("version", AgentState.AGENT_VERSION)
        put("board", AgentState.boardName())
        put("paired", AgentIdentity.paired)
        // A pairing code is generated only while the device is unpaired.
        if (!AgentIdentity.paired) put("pairing_code", AgentIdentity.pairingCode())
        if (isClaimable() && AgentState.claimUrl.isNotEmpty()) {
            put("claim_url", AgentState.claimUrl)
        }
        AgentIdentity.ownerId?.let { put("owner_id", it) }
        // paired_at is left out unless it is positive.
        if (AgentIdentity.pairedAt > 0) put("paired_at", AgentIdentity.pairedAt)
        put("mdns_host", mdnsHost())
        put("profile", "drone")
        val ip = AgentState.localIp(context)
        if (ip != null) put("ipv4", ip)
    }

    fun agentName(): String {
        val n = AgentConfig.getString("agent.name")
        // A non-empty agent.name from config takes precedence over the identity's name.
        return if (n.isEmpty()) AgentIdentity.agentName else n
    }

    fun isClaimable(): Boolean = !AgentIdentity.paired && !AgentIdentity.cloudClaimed

    fun cameraPeripherals(): JsonArray = buildJsonArray {
        // Rebuilds cameras() and reads it back as JSON. If the "cameras" entry is missing or not
        // an array, the result is empty, and non-object entries are skipped.
        val cams = cameras()["cameras"] as? JsonArray ?: return@buildJsonArray
        for (cam in cams) {
            val obj = cam as? JsonObject ?: continue
            add(buildJsonObject {
                // Uses label first, then name, then null.
                put("name", obj["label"] ?: obj["name"] ?: JsonNull)
                put("type", "camera2")
                put("category", "camera")
                // The facing string is reported as the bus; "internal" is used when facing is
                // absent.
                put("bus", obj["facing"]?.jsonPrimitive?.content ?: "internal")
                put("address", obj["device_path"] ?: JsonNull)
                put("rate_hz", 0)
                put("status", "ok")
                put("last_reading", obj["resolution"] ?: JsonNull)
            })
        }
    }

    /**
     * For example, device id "abc" gives "abc.local".
     */
    fun mdnsHost(): String = "${AgentIdentity.deviceId}.local"

    /**
     * A two-field reply of a success flag and a message.
     */
    fun commandResult(success: Boolean, message: String): JsonObject = buildJsonObject {
        put("success", success)
        put("message", message)
    }
}
