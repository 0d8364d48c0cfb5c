/*
 * Maps a cloud command name and its optional JSON arguments to an Outcome holding a success flag,
 * a message and an optional JSON payload. Query commands build payloads from StatusPayloads and
 * LogStore. Control commands go to the video pipeline, ServiceRegistry, AgentConfig, or a
 * flight-controller CommandHandler wrapped around the router. Missing required arguments return
 * early with a failure, and names outside the listed set reach a catch-all failure that echoes the
 * name. The context and video dependencies are optional, and the commands that need them report
 * failure when they are null.
 */
package com.zalsatra.agent.cloud

import android.content.Context
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ServiceRegistry
import com.zalsatra.agent.http.CommandHandler
import com.zalsatra.agent.http.StatusPayloads
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.video.VideoPipeline
import com.zalsatra.agent.video.VideoRuntime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Executes a cloud-dispatched command and returns its outcome. Commands are
 * named tasks from the cloud — a shell-out is never involved. Commands the
 * Android agent cannot honor return success=false with an explicit message.
 */
class CloudCommandExecutor(
    private val router: MavlinkRouter,
    private val context: Context? = null,
    private val video: VideoPipeline? = null,
) {
    /**
     * Built once for each executor over the same router, so every send_command goes through this
     * one handler.
     */
    private val fcCommands = CommandHandler(router)

    /**
     * data stays null for commands that only report a message, which covers every failure path
     * here.
     */
    data class Outcome(val success: Boolean, val message: String, val data: JsonObject? = null)

    /**
     * A null command matches no branch and yields "not implemented: null"; a null args only
     * matters for commands without defaults.
     */
    suspend fun execute(command: String?, args: JsonObject?): Outcome = when (command) {
        // ─── Implemented ────────────────────────────────────────────────
        "camera_list" -> Outcome(true, "ok", StatusPayloads.cameras())
        "get_services" ->
            Outcome(true, "ok", buildJsonObject { put("services", StatusPayloads.servicesArray()) })
        "get_peripherals", "scan_peripherals" ->
            Outcome(true, "ok", buildJsonObject { put("peripherals", StatusPayloads.cameraPeripherals()) })
        "get_video_status" -> if (context != null) {
            Outcome(true, "ok", StatusPayloads.video(context))
        } else Outcome(false, "video status unavailable")
        "camera_switch" -> {
            // The return leaves execute itself, not just this branch; jsonPrimitive throws if the
            // value is an object or array.
            val devicePath = args?.get("device_path")?.jsonPrimitive?.content
                ?: return Outcome(false, "device_path required")
            // For example, "camera2:1" becomes "1", and a path without the prefix passes through
            // unchanged.
            val cameraId = devicePath.removePrefix("camera2:")
            // feed_id wins; otherwise a non-primary role selects the first secondary feed.
            val role = args["role"]?.jsonPrimitive?.content
            // For example, with role "secondary" and no feed_id, the first feed whose primary is
            // false is used, or "main" if there is none.
            val feedId = args["feed_id"]?.jsonPrimitive?.content
                ?: if (role == "primary" || role == null) "main"
                   else VideoRuntime.feeds.firstOrNull { !it.primary }?.feedId ?: "main"
            // With no video pipeline this is false, and the message then reads as an unknown feed
            // or camera.
            val ok = video?.switchCamera(feedId, cameraId) ?: false
            Outcome(ok, if (ok) "switched" else "unknown feed or camera")
        }
        "restart_service" -> {
            // A missing name is passed on as an empty string rather than rejected here.
            val name = args?.get("name")?.jsonPrimitive?.content ?: ""
            val ok = ServiceRegistry.restart(name)
            Outcome(ok, if (ok) "$name restarted" else "unknown service: $name")
        }
        "get_logs" -> {
            val level = args?.get("level")?.jsonPrimitive?.content
            // A non-numeric or absent limit falls back to 200; a null level is passed on to
            // LogStore.query unchanged.
            val limit = args?.get("limit")?.jsonPrimitive?.content?.toIntOrNull() ?: 200
            Outcome(true, "ok", buildJsonObject {
                put("logs", buildJsonArray { LogStore.query(level, limit).forEach { add(it) } })
            })
        }
        "get_enrollment" -> Outcome(true, "ok", buildJsonObject { put("enrolled", false) })
        "get_peers" -> Outcome(true, "ok", buildJsonObject { put("peers", buildJsonArray { }) })
        "send_command" -> {
            val cmd = args?.get("cmd")?.jsonPrimitive?.content
                ?: return Outcome(false, "cmd required")
            // A missing args value, or one that is not an array, gives null rather than failing.
            val fcArgs = args["args"] as? JsonArray
            val (ok, msg) = fcCommands.execute(cmd, fcArgs)
            Outcome(ok, msg)
        }
        "set_video_power" -> {
            // Camera on/off via the video.enabled setting.
            val enabled = args?.get("enabled")?.jsonPrimitive?.booleanOrNull ?: true
            // booleanOrNull gives null for non-boolean text, so a missing value or "yes" turns the
            // camera on.
            AgentConfig.set("video.enabled", JsonPrimitive(enabled))
            Outcome(true, if (enabled) "camera on" else "camera off")
        }
        "set_video_composite" -> {
            // A missing layout defaults to "off", which passes the check below.
            val layout = args?.get("layout")?.jsonPrimitive?.content ?: "off"
            // For example, "grid" fails here and leaves video.composite unchanged.
            if (layout !in setOf("off", "side_by_side", "stacked")) {
                Outcome(false, "bad layout: $layout")
            } else {
                AgentConfig.set("video.composite", JsonPrimitive(layout))
                Outcome(true, "layout $layout")
            }
        }

        // ─── Not applicable on Android — explicit, honest message ───────
        "wfb_pair_apply_remote", "wfb_pair_init_remote",
        "wfb_pair_unpair",
            -> Outcome(false, "WFB radio is not available on Android")

        // ─── Unimplemented here: Android plugins not yet built ──────────
        "plugin.install", "plugin.enable", "plugin.disable",
        "plugin.configure", "plugin.uninstall",
            -> Outcome(false, "plugins are not implemented on the Android agent yet")

        else -> Outcome(false, "not implemented: $command")
    }
}
