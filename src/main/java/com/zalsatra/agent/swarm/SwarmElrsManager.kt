package com.zalsatra.agent.swarm

import android.content.Context
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.fc.FcLinkManager
import com.zalsatra.agent.router.MavlinkRouter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * SwarmElrsManager — Handles direct long-range (15–30 km) mesh communications
 * over the ExpressLRS (ELRS) radio link, utilizing custom MAVLink passthrough packets.
 */
class SwarmElrsManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val router: MavlinkRouter,
    private val fcLink: FcLinkManager,
    private val security: SwarmSecurityManager
) {
    @Volatile
    var isRunning: Boolean = false
        private set

    private var monitorJob: Job? = null

    fun start() {
        // A repeated start() returns here, so only one beacon loop runs.
        if (isRunning) return
        isRunning = true
        
        monitorJob = scope.launch(Dispatchers.Default) {
            // isRunning is re-checked so stop() ends the loop even if cancellation is delayed.
            while (isActive && isRunning) {
                if (AgentState.fcConnected && AgentState.elrsAlive) {
                    // Send a low-bandwidth periodic position beacon over ELRS
                    sendPeriodicElrsBeacon()
                }
                delay(500L) // 2 Hz update rate
            }
        }
        
        LogStore.info("swarm-elrs", "SwarmElrsManager started (Long-Range 15–30km LoRa Mesh active)")
    }

    fun stop() {
        isRunning = false
        monitorJob?.cancel()
        LogStore.info("swarm-elrs", "SwarmElrsManager stopped")
    }

    /** Wrap and transmit a compressed swarm envelope over the ELRS link. */
    fun broadcastEnvelope(envelope: SwarmMeshRouter.MeshEnvelope) {
        // Unlike the beacon loop, this checks only fcConnected, not elrsAlive.
        if (!AgentState.fcConnected) return
        
        scope.launch(Dispatchers.IO) {
            try {
                // Compact binary form to fit the 128-byte tunnel payload
                // Format: [OrgHash (4 bytes)] [DeviceId Hash (4 bytes)] [Type (1 byte)] [Lat (4 bytes)] [Lon (4 bytes)] [Alt (2 bytes)] [Heading (2 bytes)]
                val buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
                val orgHashInt = security.getOrgHash().hashCode()
                buffer.putInt(orgHashInt)
                buffer.putInt(AgentIdentity.deviceId.hashCode())
                
                // Only the envelope type is taken from the envelope; position and altitude come
                // from AgentState.
                val typeByte: Byte = when (envelope.type) {
                    "cmd" -> 0x03
                    "threat" -> 0x02
                    else -> 0x01
                }
                buffer.put(typeByte)
                
                buffer.putFloat(AgentState.droneLat.toFloat())
                buffer.putFloat(AgentState.droneLon.toFloat())
                // Altitude in tenths of a metre (123.4 m -> 1234). toShort keeps the low 16 bits,
                // so values beyond about ±3276.7 m wrap.
                buffer.putShort((AgentState.fcAltRelMeters * 10).toInt().toShort())
                // Heading in tenths of a degree (359.9 -> 3599).
                buffer.putShort((AgentState.fcHeadingDeg * 10).toInt().toShort())
                
                // array() returns all 32 bytes: 21 are written, and the 11 trailing zeros are sent
                // too.
                val payload = buffer.array()
                sendMavlinkTunnelPacket(payload)
            } catch (e: Exception) {
                LogStore.warn("swarm-elrs", "Failed to broadcast over ELRS: ${e.message}")
            }
        }
    }

    private fun sendPeriodicElrsBeacon() {
        // 19 bytes are written (no heading); the remaining 5 stay zero.
        val buffer = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(security.getOrgHash().hashCode())
        buffer.putInt(AgentIdentity.deviceId.hashCode())
        buffer.put(0x01.toByte())
        buffer.putFloat(AgentState.droneLat.toFloat())
        buffer.putFloat(AgentState.droneLon.toFloat())
        buffer.putShort((AgentState.fcAltRelMeters * 10).toInt().toShort())
        
        sendMavlinkTunnelPacket(buffer.array())
    }

    private fun sendMavlinkTunnelPacket(payloadData: ByteArray) {
        // Packet layout:
        // - payload_type (2 bytes) -> swarm passthrough subtype 200
        // - target_system (1 byte)
        // - target_component (1 byte)
        // - payload_length (1 byte)
        // - payload (128 bytes, zero padded)
        
        val payloadLen = payloadData.size.coerceAtMost(128)
        // Total is 2+1+1+1+128 = 133 bytes: a five-byte header and a fixed 128-byte payload area,
        // with any unused tail sent as zeros.
        val packetPayload = ByteBuffer.allocate(133).order(ByteOrder.LITTLE_ENDIAN)
        packetPayload.putShort(200.toShort())
        packetPayload.put(0x00.toByte()) // target system
        packetPayload.put(0x00.toByte()) // target component
        // A 128-byte payload becomes byte 0x80; a reader must treat this byte as unsigned.
        packetPayload.put(payloadLen.toByte())
        
        // Copy data into fixed 128-byte array
        packetPayload.put(payloadData, 0, payloadLen)
        // Fill remainder with padding zeros
        while (packetPayload.hasRemaining()) {
            packetPayload.put(0x00.toByte())
        }
        
        // Transmit MAVLink Tunnel packet (message id 385) via the FC connection link
        fcLink.sendCustomMavlinkPacket(385, packetPayload.array(), 147)
    }
}
