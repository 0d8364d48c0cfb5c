package com.zalsatra.agent.swarm

import com.zalsatra.agent.AgentTestKit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** A drone of the swarm, written for the tests: a TCP client of the mesh on 127.0.0.1:8766, one JSON envelope a line. */
class MeshPeer(private val id: String) : Closeable {
    private val socket: Socket = run {
        var s: Socket? = null
        AgentTestKit.waitUntil { s = runCatching { Socket("127.0.0.1", 8766) }.getOrNull(); s != null }
        s ?: error("mesh :8766 not listening")
    }
    /** Every envelope the agent wrote to this peer, in order. */
    val received = CopyOnWriteArrayList<JsonObject>()
    private var seq = 0L

    init {
        thread(isDaemon = true) {
            runCatching { socket.getInputStream().bufferedReader().forEachLine { received += Json.parseToJsonElement(it).jsonObject } }
        }
    }

    @Synchronized
    fun send(type: String, payload: String, src: String = id, dest: String = "swarm_all", seq: Long = ++this.seq, ttl: Int = 5) {
        val line = buildJsonObject {
            put("src", src); put("dest", dest); put("seq", seq); put("ttl", ttl); put("type", type); put("payload", payload)
        }.toString() + "\n"
        socket.getOutputStream().apply { write(line.toByteArray()); flush() }
    }

    /** Envelopes of [type] received so far, optionally only those from [src]. */
    fun of(type: String, src: String? = null) = received.filter {
        it.str("type") == type && (src == null || it.str("src") == src)
    }

    override fun close() = socket.close()
}

fun JsonObject.str(key: String): String = this[key]?.jsonPrimitive?.content ?: ""

/** A flight controller written for the tests: a UDP socket talking to the agent's FC link on 127.0.0.1:14550. */
class UdpFc : Closeable {
    private val socket = DatagramSocket().apply { soTimeout = 100 }

    fun send(frame: ByteArray) = socket.send(DatagramPacket(frame, frame.size, InetSocketAddress("127.0.0.1", 14550)))

    /** The next datagram from the agent, or null after 100 ms. */
    fun receive(): ByteArray? = runCatching {
        val p = DatagramPacket(ByteArray(2048), 2048)
        socket.receive(p)
        p.data.copyOf(p.length)
    }.getOrNull()

    override fun close() = socket.close()
}

/**
 * A BLE advertisement as a nearby drone sends it: the 0xFD6F service UUID and, when [beacon] is
 * given, service data under it. Built from raw advertising bytes, as the radio receives them.
 */
fun bleAdvert(address: String, rssi: Int, beacon: ByteArray? = null): android.bluetooth.le.ScanResult {
    val ad = java.io.ByteArrayOutputStream()
    ad.write(byteArrayOf(3, 0x03, 0x6F, 0xFD.toByte()))
    if (beacon != null) {
        ad.write(byteArrayOf((3 + beacon.size).toByte(), 0x16, 0x6F, 0xFD.toByte()))
        ad.write(beacon)
    }
    val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
    return android.bluetooth.le.ScanResult(
        adapter.getRemoteDevice(address), android.bluetooth.le.ScanRecord.parseFromBytes(ad.toByteArray()), rssi, 0L,
    )
}

/** The 11-byte swarm beacon: org hash int, device hash, time-sync stratum, epoch in 100 ms units (little-endian). */
fun swarmBeacon(orgHash: String, deviceHash: Int, stratum: Int = 255, epochShort: Short = 0): ByteArray =
    java.nio.ByteBuffer.allocate(11).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .putInt(orgHash.hashCode()).putInt(deviceHash).put(stratum.toByte()).putShort(epochShort).array()

/** Turns Bluetooth on with LE advertising, as on a phone with the radio enabled. */
fun bluetoothOn(scanResults: List<android.bluetooth.le.ScanResult>) {
    val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
    org.robolectric.Shadows.shadowOf(adapter).apply { setEnabled(true); setIsMultipleAdvertisementSupported(true) }
    scanResults.forEach { org.robolectric.Shadows.shadowOf(adapter.bluetoothLeScanner).addScanResult(it) }
}

/** The org hash of a node with no org configured: SHA-256 of "org:default_org", first 8 hex chars. */
val defaultOrgHash: String = java.security.MessageDigest.getInstance("SHA-256").digest("org:default_org".toByteArray())
    .joinToString("") { "%02x".format(it) }.take(8)
