package com.zalsatra.agent.router

import com.zalsatra.agent.mavlink.TelemetryDecoder
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Byte-transparent MAVLink router.
 *
 * Sits between the flight controller and any number of connected GCS clients. Frames are
 * forwarded as opaque byte chunks; they are never re-checksummed or re-encoded.
 *
 *  - FC → clients  [fromFc] : fan out one chunk to every connected client
 *  - client → FC   [toFc]   : forward one chunk from some client to the FC
 *  - client count  [clientCount] : number of currently registered clients
 *
 * Thread-safe: the client set is concurrent; dispatch is coroutine-friendly.
 */
class MavlinkRouter {
    // Writer to the flight controller, supplied by the caller. Null means writes are no-ops.
    @Volatile var fcWriter: (suspend (ByteArray) -> Unit)? = null

    // Passively derives decoded telemetry from the FC stream.
    val telemetry = TelemetryDecoder()

    // Opaque senders to the GCS clients. A throwing sender is isolated by the try/catch below.
    private val sinks = CopyOnWriteArraySet<suspend (ByteArray) -> Unit>()

    val clientCount: Int get() = sinks.size

    /**
     * Set semantics: adding the same function object twice keeps one entry; removal needs that
     * object.
     */
    fun addSink(sink: suspend (ByteArray) -> Unit) { sinks.add(sink) }
    fun removeSink(sink: suspend (ByteArray) -> Unit) { sinks.remove(sink) }

    /** FC → all connected GCS clients (and feed the telemetry decoder). */
    suspend fun fromFc(data: ByteArray, length: Int) {
        // Fed before the empty check so telemetry still updates with no clients.
        telemetry.feed(data, length)
        if (sinks.isEmpty()) return
        // One copy trimmed to length is shared by all sinks, detached from the caller's buffer; a
        // length past data.size pads with zeros.
        val frame = data.copyOf(length)
        // Isolate each sender: one failing client must not abort fan-out to the rest.
        for (c in sinks) try { c(frame) } catch (_: Throwable) {}
    }

    /** GCS client → flight controller. Does nothing while no writer is set. */
    suspend fun toFc(data: ByteArray) {
        fcWriter?.invoke(data)
    }
}
