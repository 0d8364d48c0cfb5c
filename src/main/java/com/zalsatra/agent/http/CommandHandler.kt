package com.zalsatra.agent.http

import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.mavlink.MavlinkEncoder
import com.zalsatra.agent.router.MavlinkRouter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull

/**
 * Commands invoked from the panel.
 *
 * Each named command builds a fixed COMMAND_LONG frame addressed to the
 * flight controller's system and component ids and hands it to the
 * MavlinkRouter for delivery to the FC.
 */
class CommandHandler(private val router: MavlinkRouter) {

    val supported = listOf("arm", "arm_force", "disarm", "disarm_force", "reboot_fc")

    suspend fun execute(command: String, args: JsonArray?): Pair<Boolean, String> {
        // Checked before anything is built, so a closed transport yields no frame and a false
        // result.
        if (!AgentState.transportOpen) return false to "flight controller not connected"
        // The ids are read once, so every frame from this call goes to the same target.
        val sys = AgentState.fcSystemId
        val comp = AgentState.fcComponentId

        return when (command) {
            "arm" -> {
                // p1 selects arm (1) or disarm (0); the disarm branches below differ only there.
                val bs = MavlinkEncoder.commandLong(sys, comp, MavlinkEncoder.MAV_CMD_COMPONENT_ARM_DISARM, p1 = 1f, p2 = 0f)
                send(bs); true to "arm command sent"
            }
            "arm_force" -> { // bypasses autopilot pre-arm checks (21196)
                val bs = MavlinkEncoder.commandLong(sys, comp, MavlinkEncoder.MAV_CMD_COMPONENT_ARM_DISARM, p1 = 1f, p2 = 21196f)
                send(bs); true to "arm command sent"
            }
            "disarm" -> {
                val bs = MavlinkEncoder.commandLong(sys, comp, MavlinkEncoder.MAV_CMD_COMPONENT_ARM_DISARM, p1 = 0f, p2 = 0f)
                send(bs); true to "disarm command sent"
            }
            "disarm_force" -> {
                val bs = MavlinkEncoder.commandLong(sys, comp, MavlinkEncoder.MAV_CMD_COMPONENT_ARM_DISARM, p1 = 0f, p2 = 21196f)
                send(bs); true to "disarm command sent"
            }
            "reboot_fc" -> { // reboot autopilot
                val bs = MavlinkEncoder.commandLong(sys, comp, MavlinkEncoder.MAV_CMD_PREFLIGHT_REBOOT_SHUTDOWN, p1 = 1f)
                send(bs); true to "FC reboot command sent"
            }
            "command_long" -> {
                // args: [command_id, p1..p7]; non-numeric entries are skipped,
                // missing params default to 0.
                val nums = args?.mapNotNull { (it as? JsonPrimitive)?.floatOrNull } ?: emptyList()
                // Skipped entries shift positions: ["x", 400, 1] gives command 400 with p1 = 1.
                if (nums.isEmpty()) return false to "command_long needs [command_id, p1..p7]"
                // The id is truncated, so 400.9 becomes 400; entries past index 7 are ignored.
                val bs = MavlinkEncoder.commandLong(
                    sys, comp,
                    command = nums[0].toInt(),
                    p1 = nums.getOrElse(1) { 0f },
                    p2 = nums.getOrElse(2) { 0f },
                    p3 = nums.getOrElse(3) { 0f },
                    p4 = nums.getOrElse(4) { 0f },
                    p5 = nums.getOrElse(5) { 0f },
                    p6 = nums.getOrElse(6) { 0f },
                    p7 = nums.getOrElse(7) { 0f }
                )
                send(bs)
                true to "COMMAND_LONG ${nums[0].toInt()} sent"
            }
            else -> false to "unknown command: $command"
        }
    }

    /**
     * A true result means only that the frame reached the router; no reply from the FC is awaited.
     */
    private suspend fun send(frame: ByteArray) {
        LogStore.info("command", "sending ${frame.size} byte command to FC")
        router.toFc(frame)
    }
}
