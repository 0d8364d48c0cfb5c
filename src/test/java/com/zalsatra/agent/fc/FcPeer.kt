package com.zalsatra.agent.fc

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.MainActivity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.mavlink.MavlinkEncoder
import com.zalsatra.agent.mavlink.MavlinkFrameParser
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * A flight controller on 127.0.0.1 for the tests: an ArduCopter sending HEARTBEAT, SYS_STATUS,
 * GPS_RAW_INT, ATTITUDE, GLOBAL_POSITION_INT and VFR_HUD at 5 Hz over UDP (to the agent's :14550)
 * or TCP (listening), recording every frame the agent sends and answering its TIMESYNC pings.
 */
class FcPeer private constructor() : Closeable {
    @Volatile var fix = 3
    @Volatile var relAltMm = 12_345
    @Volatile var lat = 473977420
    @Volatile var lon = 85455940
    @Volatile var groundSpeed = 0f
    /** Northward move per 200 ms tick, degE7 (180 ≈ 10 m/s). */
    @Volatile var latStep = 0
    /** Position jitter: latStep flips sign every tick, so the fix swings about one spot. */
    @Volatile var jitter = false
    @Volatile var roll = 0.1f
    private var pitch = -0.05f
    @Volatile var sending = true
    /** Frames from the agent: message id → payloads. */
    val got = ConcurrentHashMap<Int, MutableList<ByteArray>>()
    @Volatile private var out: ((ByteArray) -> Unit)? = null
    private val closers = CopyOnWriteArrayList<Closeable>()
    @Volatile private var open = true

    private val parser = MavlinkFrameParser { f ->
        got.computeIfAbsent(f.msgId) { CopyOnWriteArrayList() }.add(f.payload)
        val p = le(f.payload)
        // A ping (tc1 = 0) is answered 80 ms later, so the paused Robolectric clock moves between.
        if (f.msgId == 111 && p.getLong(0) == 0L) thread {
            Thread.sleep(80)
            send(frame(111, 34, le(16).putLong(System.nanoTime()).putLong(p.getLong(8))))
        }
    }

    fun payloads(msgId: Int): List<ByteArray> = got[msgId] ?: emptyList()

    fun send(bytes: ByteArray) = runCatching { out?.invoke(bytes) }

    fun frame(msgId: Int, crcExtra: Int, b: ByteBuffer): ByteArray =
        MavlinkEncoder.frame(msgId, crcExtra, b.array(), 1, 1)

    private fun telemetry(): ByteArray {
        val t = System.currentTimeMillis()
        return frame(0, 50, le(9).putInt(4).put(2).put(3).put(0x81.toByte()).put(4).put(3)) +
            frame(1, 124, le(31).apply { putShort(14, 12100); putShort(16, 1530); put(30, 77) }) +
            frame(24, 24, le(30).putLong(t * 1000).putInt(lat).putInt(lon).putInt(520000)
                .putShort(100).putShort(100).putShort(0).putShort(0).put(fix.toByte()).put((if (fix >= 3) 10 else 0).toByte())) +
            frame(30, 39, le(28).putInt(t.toInt()).putFloat(roll).putFloat(pitch).putFloat(1.5f)) +
            frame(33, 104, le(28).putInt(t.toInt()).putInt(lat).putInt(lon).putInt(520000).putInt(relAltMm)
                .putShort(0).putShort(0).putShort(0).putShort(9000)) +
            frame(74, 20, le(20).putFloat(groundSpeed).putFloat(groundSpeed).putFloat(relAltMm / 1000f).putFloat(0f))
    }

    private fun start(): FcPeer {
        thread(isDaemon = true) {
            while (open) {
                lat += latStep
                if (jitter) latStep = -latStep
                pitch = -0.101f - pitch // a flying FC's attitude never holds still
                if (sending) send(telemetry())
                Thread.sleep(200)
            }
        }
        return this
    }

    override fun close() {
        open = false
        closers.forEach { runCatching { it.close() } }
    }

    /** Drops the agent's TCP connection; the peer goes on listening. */
    fun dropClient() {
        out = null
        closers.filterIsInstance<Socket>().forEach { runCatching { it.close() } }
    }

    companion object {
        fun le(n: Int): ByteBuffer = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
        fun le(b: ByteArray): ByteBuffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

        /** Sends to the agent's UDP port from an ephemeral port, as a UDP FC or SITL does. */
        fun udp(agentPort: Int = 14550): FcPeer = FcPeer().apply {
            val s = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            closers += s
            val to = InetSocketAddress(InetAddress.getLoopbackAddress(), agentPort)
            out = { b -> s.send(DatagramPacket(b, b.size, to)) }
            thread(isDaemon = true) {
                val buf = ByteArray(4096)
                while (open) runCatching {
                    val p = DatagramPacket(buf, buf.size)
                    s.receive(p)
                    parser.feed(p.data, p.length)
                }
            }
        }.start()

        /** Listens on [port] for the agent's TCP link, one connection at a time. */
        fun tcp(port: Int): FcPeer = FcPeer().apply {
            val server = ServerSocket()
            server.reuseAddress = true
            server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            closers += server
            thread(isDaemon = true) {
                while (open) runCatching {
                    val c = server.accept()
                    closers += c
                    out = { b -> c.getOutputStream().write(b) }
                    val buf = ByteArray(4096)
                    while (true) {
                        val n = c.getInputStream().read(buf)
                        if (n < 0) break
                        parser.feed(buf, n)
                    }
                }
            }
        }.start()

        /** Nav, spoof and raw-GNSS state as a new process has it (AgentState outlives an agent in one test JVM). */
        fun freshNavState() {
            AgentState.activeNavTier = AutonomousNavDecisionEngine.NavTier.TIER_1A_FC_GNSS.displayName
            AgentState.gpsSpoofDetected = false
            AgentState.gpsDenied = false
            AgentState.phoneHasRawGnssMeasurements = false
            AgentState.gnssDopplerOk = true
        }

        /** Log lines of [source] so far. */
        fun logs(source: String): List<String> =
            LogStore.query(null, 2000).filter { it["source"].toString().trim('"') == source }
                .map { it["message"].toString() }
    }
}

/** The dashboard as MainActivity renders it, every 500 ms while the main looper turns. */
class Dashboard : Closeable {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

    val text: String get() {
        val root = activity.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView
        return ((root.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.toString()
    }

    /** Waits (running [meanwhile] on each poll) until [line] is on the dashboard. */
    fun shows(line: String, meanwhile: () -> Unit = {}) {
        val seen = AgentTestKit.waitUntil { meanwhile(); line in text }
        assertTrue(text, seen)
    }

    override fun close() { activity.pause().stop().destroy() }
}
