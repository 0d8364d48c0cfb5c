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
