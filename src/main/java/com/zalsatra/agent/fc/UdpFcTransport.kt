package com.zalsatra.agent.fc

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * UDP transport that LISTENS on `0.0.0.0:[listenPort]` and replies to the
 * source address that most recently sent us a datagram.
 *
 * The listen port takes the place of a serial port; baud is not used.
 */
class UdpFcTransport(
    private val listenPort: Int,
) : FcTransport {
    /**
     * Volatile because read sets it and write uses it, possibly on different IO threads.
     */
    @Volatile private var peer: SocketAddress? = null
    private var socket: DatagramSocket? = null

    override val name: String get() = "udp:$listenPort"
    override val baud: Int get() = 0  // not used over UDP

    override suspend fun open() = withContext(Dispatchers.IO) {
        // Created unbound so reuseAddress is set before bind; it has no effect once bound.
        val s = DatagramSocket(null as SocketAddress?)
        s.reuseAddress = true
        // A failed bind (e.g. the port in use) closes the socket, which is not stored yet.
        try { s.bind(InetSocketAddress(listenPort)) } catch (e: Exception) { s.close(); throw e }
        // Short timeout so `receive` returns periodically instead of
        // blocking indefinitely.
        s.soTimeout = 200
        socket = s
    }

    override suspend fun read(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
        val s = socket ?: return@withContext -1
        val packet = DatagramPacket(buffer, buffer.size)
        try {
            s.receive(packet)
            // Each datagram moves the reply target, so with several senders only the latest gets
            // replies.
            peer = packet.socketAddress  // remember the sender as the reply target
            packet.length
        } catch (_: SocketTimeoutException) {
            // Callers can tell a quiet 200 ms wait here from -1, a closed or failed socket.
            0  // timed out with no data
        } catch (_: Exception) {
            -1
        }
    }

    override suspend fun write(data: ByteArray) {
        withContext(Dispatchers.IO) {
            val s = socket ?: return@withContext
            val target = peer ?: return@withContext  // no peer yet — drop bytes
            runCatching {
                s.send(DatagramPacket(data, data.size, target))
            }
        }
    }

    override fun close() {
        runCatching { socket?.close() }
        socket = null
        peer = null
    }
}
