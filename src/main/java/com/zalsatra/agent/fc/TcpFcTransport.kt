package com.zalsatra.agent.fc

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TCP client transport that CONNECTS to `[host]:[port]` (e.g. SITL serial0 on 5760).
 *
 * The host and port take the place of a serial port; baud is not used.
 */
class TcpFcTransport(
    private val host: String,
    private val port: Int,
) : FcTransport {
    @Volatile private var socket: Socket? = null

    override val name: String get() = "tcp:$host:$port"
    override val baud: Int get() = 0  // not used over TCP

    override suspend fun open() = withContext(Dispatchers.IO) {
        val s = Socket()
        try {
            // An unreachable or refused target surfaces as IOException after at most 3 s.
            s.connect(InetSocketAddress(host, port), 3_000)
        } catch (e: IOException) {
            runCatching { s.close() }
            throw e
        }
        s.tcpNoDelay = true
        // Short timeout so `read` returns periodically instead of
        // blocking indefinitely.
        s.soTimeout = 200
        socket = s
    }

    override suspend fun read(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
        val s = socket ?: return@withContext -1
        try {
            // -1 here is the peer closing the stream.
            s.getInputStream().read(buffer)
        } catch (_: SocketTimeoutException) {
            0  // timed out with no data
        } catch (_: Exception) {
            -1
        }
    }

    override suspend fun write(data: ByteArray) {
        withContext(Dispatchers.IO) {
            val s = socket ?: return@withContext
            runCatching {
                val out = s.getOutputStream()
                out.write(data)
                out.flush()
            }
        }
    }

    override fun close() {
        runCatching { socket?.close() }
        socket = null
    }
}
