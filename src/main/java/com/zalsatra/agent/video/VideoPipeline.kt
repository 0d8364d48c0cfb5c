package com.zalsatra.agent.video

import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Build
import com.zalsatra.agent.core.LogStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.Camera2Capturer
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Video engine — multi-feed. For every logical feed it captures locally
 * (Camera2 → a WebRTC [VideoSource]) and can fan one captured track out to
 * **any number** of WHEP viewers, each served by an independent server-side
 * PeerConnection (send-only, `UNIFIED_PLAN`). The software
 * [VideoEncoderFactory] fallback is what makes the engine hardware-agnostic.
 *
 * Feeds:
 *  - `down`  — primary: always started on the back-facing camera (or the
 *              first camera if there is none).
 *  - `fpv`   — started on the front-facing camera if there is one distinct
 *              from the down camera; if it fails to start, the pipeline runs
 *              with the down feed only.
 */
class VideoPipeline(private val context: Context) {
    companion object {
        /**
         * Capture format for every camera: 640x480 at 15 fps.
         */
        const val WIDTH = 640; const val HEIGHT = 480; const val FPS = 15
        private const val FRAME_STALL_MS = 2_500L
        private const val MAX_SESSIONS = 3
        private const val STALE_SESSION_MS = 6_000L
    }

    /**
     * One logical video pipeline: local capture → a captured track → any number
     * of WHEP viewer sessions. Optionally a **composite** of two cameras instead
     * of a single camera.
     */
    private class Feed(
        val feedId: String,
        @Volatile var cameraId: String,
        val primary: Boolean,
        private val factory: PeerConnectionFactory,
        private val egl: EglBase,
        private val context: Context,
        private val secondaryCameraId: String? = null,
        @Volatile var mode: String = MODE_SINGLE // "single" | "side_by_side" | "stacked"
    ) {
        companion object { const val MODE_SINGLE = "single" }
        private class Session(val pc: PeerConnection, val createdAt: Long) { @Volatile var connected = false }

        val composite: Boolean get() = mode != MODE_SINGLE

        private val surfaceHelper = SurfaceTextureHelper.create("zalsatra-cap-$feedId", egl.eglBaseContext)
        private val source: VideoSource = factory.createVideoSource(false)
        lateinit var track: VideoTrack
            private set
        private var capturer: CameraVideoCapturer? = null
        // Secondary camera for composite (null in single mode)
        private var helperB: SurfaceTextureHelper? = null
        private var capB: CameraVideoCapturer? = null
        @Volatile private var latestA: VideoFrame? = null
        @Volatile private var latestB: VideoFrame? = null
        private var compositor: ScheduledExecutorService? = null
        private val sessions = ConcurrentHashMap<String, Session>()
        private val seq = AtomicLong(0)
        @Volatile private var disposed = false
        // Camera-eviction recovery: track last-frame time + capture intent; the watchdog
        // re-acquires a camera whose frames have stalled.
        private val originalCameraA = cameraId
        @Volatile private var lastFrameA = 0L
        @Volatile private var lastFrameB = 0L
        @Volatile private var capturingA = false
        @Volatile private var capturingB = false
        private fun checkCameraHealth() {
            if (disposed) return
            val now = System.currentTimeMillis()
            // lastFrameA > 0 means capture has started at least once. Checks run every 2 s against
            // a 2.5 s threshold, so a stall is acted on 2.5 to 4.5 s after the last frame.
            // Resetting lastFrameA only on a successful restart gives the camera a fresh window. A
            // failed restart is retried on every tick.
            if (capturingA && lastFrameA > 0 && now - lastFrameA > FRAME_STALL_MS) {
                LogStore.warn("video", "camera A frames stalled (evicted?); re-acquiring")
                try { capturer?.stopCapture() } catch (_: Throwable) {}
                try { capturer?.startCapture(WIDTH, HEIGHT, FPS); lastFrameA = now }
                catch (e: Throwable) { LogStore.warn("video", "camera A re-acquire failed (busy): ${e.message}") }
            }
            // Camera B is expected to deliver frames only in composite mode; in single mode it is
            // stopped.
            if (composite && capturingB && lastFrameB > 0 && now - lastFrameB > FRAME_STALL_MS) {
                LogStore.warn("video", "camera B frames stalled (evicted?); re-acquiring")
                try { capB?.stopCapture() } catch (_: Throwable) {}
                try { capB?.startCapture(WIDTH, HEIGHT, FPS); lastFrameB = now }
                catch (e: Throwable) { LogStore.warn("video", "camera B re-acquire failed (busy): ${e.message}") }
            }
        }

        // Routes camera A/B frames: straight to the source in single mode, otherwise into
        // the latest-frame slots that the compositor samples.
        private inner class Router(private val isA: Boolean) : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) {
                // Only camera A's start and stop events reach the source, so camera B starting or
                // stopping cannot change the source's capture state.
                if (isA) source.capturerObserver.onCapturerStarted(success)
            }
            override fun onCapturerStopped() {
                if (isA) source.capturerObserver.onCapturerStopped()
            }
            override fun onFrameCaptured(frame: VideoFrame) {
                val f = this@Feed
                if (f.disposed) return
                // The timestamp is taken before conversion, so a frame that fails to convert still
                // counts as a live camera for the stall watchdog.
                if (isA) f.lastFrameA = System.currentTimeMillis() else f.lastFrameB = System.currentTimeMillis()
                // Conversion yields a buffer this Router owns. Every path below either releases it
                // or parks it in a latest-frame slot, where the next frame or a teardown releases
                // it.
                val buf = try { frame.buffer.toI420() } catch (_: Throwable) { null }
                if (buf == null) return
                val i = VideoFrame(buf, frame.rotation, frame.timestampNs)
                // Mode is read per frame, so a live applyMode takes effect on the next frame. In
                // single mode, camera B's frames are dropped.
                if (f.mode == MODE_SINGLE) {
                    if (isA) { try { f.source.capturerObserver.onFrameCaptured(i) } catch (_: Throwable) {}; i.release() }
                    else i.release()
                    return
                }
                // Slots are swapped under the Feed monitor, the same lock tickComposite,
                // stopCaptureB and dispose use to read or clear them.
                synchronized(f) {
                    if (isA) { f.latestA?.release(); f.latestA = i }
                    else { f.latestB?.release(); f.latestB = i }
                }
            }
        }

        /** One composited frame per tick (~15 fps) from the latest A+B frames. */
        private fun tickComposite() {
            if (disposed || mode == MODE_SINGLE) return
            val fa: VideoFrame?
            val fb: VideoFrame?
            synchronized(this) { fa = latestA; fb = latestB }
            // No output until both cameras have delivered at least one frame.
            if (fa == null || fb == null) return
            try {
                val out = I420Compositor.composite(fa, fb, mode)
                if (!disposed) source.capturerObserver.onFrameCaptured(out)
                // The source does not take over the caller's reference, so the composited frame is
                // released once it has been handed on.
                out.release()
            } catch (e: Exception) {
                LogStore.warn("video", "composite tick failed: ${e.message}")
            }
        }

        /**
         * capturingA is set only after startCapture returns without throwing. Repeated calls from
         * start or power-on are therefore no-ops, and a failed start can be retried.
         */
        @Synchronized private fun startCaptureA() {
            if (capturingA) return
            try { capturer?.startCapture(WIDTH, HEIGHT, FPS); capturingA = true; lastFrameA = System.currentTimeMillis() }
            catch (e: Throwable) { LogStore.warn("video", "camera A capture failed: ${e.message}") }
        }

        @Synchronized private fun startCaptureB() {
            if (capturingB || capB == null) return
            try { capB?.startCapture(WIDTH, HEIGHT, FPS); capturingB = true; lastFrameB = System.currentTimeMillis() }
            catch (e: Throwable) { LogStore.warn("video", "camera B capture failed: ${e.message}") }
        }

        /**
         * Returns without touching the slots if camera B was never started.
         */
        private fun stopCaptureB() {
            synchronized(this) {
                if (!capturingB) return
                try { capB?.stopCapture() } catch (_: Throwable) {}
                capturingB = false
                // Both slots are cleared, A included, so re-entering composite cannot sample a
                // stale A frame. The nested lock is the same reentrant monitor.
                synchronized(this) { latestA?.release(); latestA = null; latestB?.release(); latestB = null }
            }
        }

        /**
         * Switch out of / into a composite WITHOUT tearing down the pipeline or dropping
         * WHEP viewers. "off" means single-camera.
         */
        fun applyMode(newMode: String): Boolean {
            // "off" is accepted as an alias for single mode.
            val m = if (newMode == "off") MODE_SINGLE else newMode
            if (m != MODE_SINGLE && m != "side_by_side" && m != "stacked") return false
            // Composite needs the secondary capturer that start() creates.
            if (m != MODE_SINGLE && capB == null) return false         // no secondary to composite
            if (m == mode) return true
            // Mode is set to single first, so the Router drops B frames while camera B stops.
            if (m == MODE_SINGLE) { mode = MODE_SINGLE; stopCaptureB() }
            else { if (cameraId == secondaryCameraId) switchTo(originalCameraA) {}; startCaptureB(); mode = m }
            LogStore.info("video", "feed '$feedId' mode → $mode (live, no restart)")
            return true
        }

        /**
         * Soft power toggle (no teardown): stop the sensors + close live viewer sessions on
         * power-OFF; restart the captures on power-ON.
         */
        fun setPower(enabled: Boolean) {
            if (!enabled) {
                // Stopping camera A under the monitor keeps this from interleaving with
                // startCaptureA.
                synchronized(this) { try { capturer?.stopCapture() } catch (_: Throwable) {}; capturingA = false }
                stopCaptureB()
                // Viewers are closed, not paused. After power-on they must send a new offer.
                for (s in sessions.values) try { s.pc.dispose() } catch (_: Throwable) {}
                sessions.clear()
                LogStore.info("video", "camera power OFF (capture + sessions stopped)")
            } else {
                startCaptureA(); if (composite) startCaptureB()
                LogStore.info("video", "camera power ON")
            }
        }

        fun start() {
            track = factory.createVideoTrack("zalsatra-$feedId", source)
            val enumerator = Camera2Enumerator(context)
            val cap = enumerator.createCapturer(cameraId, null) ?: Camera2Capturer(context, cameraId, null)
            // Camera A's frames always go through the Router, which feeds the stall watchdog and
            // hands them to the source in single mode, or to the compositor in composite mode.
            cap.initialize(surfaceHelper, context, Router(true))
            capturer = cap
            // Composite mode: open the secondary camera too (same Camera2 stack).
            if (secondaryCameraId != null) {
                val hb = SurfaceTextureHelper.create("zalsatra-cap-$feedId-b", egl.eglBaseContext)
                val capB = enumerator.createCapturer(secondaryCameraId, null)
                    ?: Camera2Capturer(context, secondaryCameraId, null)
                capB.initialize(hb, context, Router(false))
                helperB = hb; this.capB = capB
            }
            startCaptureA()
            if (composite) startCaptureB()
            // Composite ticks at the camera rate with a small startup offset so camera
            // frames land before the first sample; the camera watchdog runs alongside.
            val ex = Executors.newSingleThreadScheduledExecutor()
            // Period is 1000 / 15 = 66 ms (integer division), about 15.2 ticks per second,
            // starting after 100 ms. Both tasks share one thread, so a tick and a health check
            // never overlap.
            ex.scheduleAtFixedRate({ tickComposite() }, 100, (1000 / FPS).toLong(), TimeUnit.MILLISECONDS)
            ex.scheduleAtFixedRate({ checkCameraHealth() }, 2000, 2000, TimeUnit.MILLISECONDS)
            compositor = ex
            LogStore.info("video",
                "feed '$feedId' running (cam $cameraId${secondaryCameraId?.let { " + $it" } ?: ""}, mode $mode)")
        }

        fun addSink(sink: VideoSink) = track.addSink(sink)
        fun removeSink(sink: VideoSink) = track.removeSink(sink)

        /** Retarget capture to another camera without re-initialising. No-op in composite. */
        fun switchTo(newCameraId: String, onDone: () -> Unit) {
            // In composite mode, or with no capturer, this returns without calling onDone.
            if (composite) return
            val cap = capturer ?: return
            cap.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                // cameraId and onDone change only on success. A failed switch leaves the published
                // feed list unchanged.
                override fun onCameraSwitchDone(isFront: Boolean) {
                    cameraId = newCameraId
                    LogStore.info("video", "feed '$feedId' switched to camera $newCameraId")
                    onDone()
                }
                override fun onCameraSwitchError(error: String) {
                    LogStore.warn("video", "feed '$feedId' switch failed: $error")
                }
            }, newCameraId)
        }

        /** Accept a WHEP offer; return (sessionId, answerSdp). */
        suspend fun createWhepSession(offerSdp: String): Pair<String, String> {
            // Reaping runs before the count, so dead or stuck sessions do not occupy one of the 3
            // slots.
            reapStale()
            // At the cap, the oldest session that never connected is evicted. If all 3 are
            // connected, the new viewer is refused.
            if (sessions.size >= MAX_SESSIONS) {
                // evict the oldest never-connected; refuse if all are established
                val victim = sessions.entries.filter { !it.value.connected }
                    .minByOrNull { it.value.createdAt }
                    ?: throw IllegalStateException("too many active viewers on $feedId")
                try { victim.value.pc.dispose() } catch (_: Throwable) {}
                sessions.remove(victim.key)
            }
            // Ids run s1, s2, … and are unique within this feed only.
            val sid = "s" + seq.incrementAndGet()
            // No ICE servers are configured, so only locally gathered candidates appear in the
            // answer.
            val config = PeerConnection.RTCConfiguration(emptyList()).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }
            val pc = factory.createPeerConnection(config, object : EmptyPcObserver() {
                override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                    when (state) {
                        PeerConnection.PeerConnectionState.CONNECTED ->
                            sessions[sid]?.connected = true
                        PeerConnection.PeerConnectionState.FAILED,
                        PeerConnection.PeerConnectionState.CLOSED ->
                            sessions.remove(sid)?.let { try { it.pc.close() } catch (_: Throwable) {} }
                        else -> {}
                    }
                }
            }) ?: throw IllegalStateException("createPeerConnection failed")
            return try {
                // The offer must be applied first; its video m-lines create the transceivers
                // configured below.
                setRemote(pc, SessionDescription(SessionDescription.Type.OFFER, offerSdp))
                // attach the SHARED feed track, send-only
                for (t in pc.transceivers) {
                    if (t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                        // Passing false for ownership keeps the shared feed track alive when this
                        // viewer's PeerConnection closes; every session sends the same track.
                        t.sender.setTrack(track, false)
                        t.sender.setStreams(listOf("zalsatra-$feedId"))
                        t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
                    }
                }
                val answer = createAnswerSuspending(pc)
                setLocal(pc, answer)
                // wait for ICE gathering complete (non-trickle), bounded
                withTimeoutOrNull(3000) {
                    while (pc.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE) {
                        delay(50)
                    }
                }
                val finalSdp = pc.localDescription?.description
                    ?: throw IllegalStateException("no local description")
                // A session is registered only once its answer exists. Any failure above closes
                // the PeerConnection and rethrows, so it never takes a slot. The cap is checked
                // again here, as offers in flight together all passed the first check.
                synchronized(sessions) {
                    if (sessions.size >= MAX_SESSIONS) throw IllegalStateException("too many active viewers on $feedId")
                    sessions[sid] = Session(pc, System.currentTimeMillis())
                }
                sid to finalSdp
            } catch (e: Exception) {
                try { pc.dispose() } catch (_: Throwable) {}
                throw e
            }
        }

        private fun reapStale() {
            val now = System.currentTimeMillis()
            sessions.entries.removeAll { (_, s) ->
                val st = s.pc.connectionState()
                val dead = st == PeerConnection.PeerConnectionState.FAILED ||
                    st == PeerConnection.PeerConnectionState.CLOSED
                // Stuck means still unconnected 6 s after its answer was produced.
                val stuck = !s.connected && now - s.createdAt > STALE_SESSION_MS
                if (dead || stuck) { try { s.pc.dispose() } catch (_: Throwable) {}; true } else false
            }
        }

        fun closeSession(id: String): Boolean =
            sessions.remove(id)?.let { try { it.pc.dispose() } catch (_: Throwable) {}; true } ?: false

        fun dispose() {
            // Set first, so capture callbacks and compositor ticks stop touching the source during
            // teardown. The executor is stopped before frames and source are freed, and the track
            // is disposed before its source.
            disposed = true
            for (s in sessions.values) try { s.pc.dispose() } catch (_: Throwable) {}
            sessions.clear()
            try { compositor?.shutdownNow(); compositor?.awaitTermination(1, TimeUnit.SECONDS) } catch (_: Throwable) {}
            try { capturer?.stopCapture() } catch (_: Throwable) {}
            try { capB?.stopCapture() } catch (_: Throwable) {}
            try { capturer?.dispose() } catch (_: Throwable) {}
            try { capB?.dispose() } catch (_: Throwable) {}
            try { surfaceHelper.dispose() } catch (_: Throwable) {}
            try { helperB?.dispose() } catch (_: Throwable) {}
            synchronized(this) {
                try { latestA?.release() } catch (_: Throwable) {}; latestA = null
                try { latestB?.release() } catch (_: Throwable) {}; latestB = null
            }
            // Guards against dispose running before start created the track.
            try { if (::track.isInitialized) track.dispose() } catch (_: Throwable) {}
            try { source.dispose() } catch (_: Throwable) {}
        }

        // --- coroutine bridges over the callback-based WebRTC SDP API ---
        private suspend fun createAnswerSuspending(pc: PeerConnection): SessionDescription {
            val d = CompletableDeferred<SessionDescription>()
            pc.createAnswer(object : SdpObserverAdapter() {
                override fun onCreateSuccess(sd: SessionDescription?) {
                    if (sd != null) d.complete(sd) else d.completeExceptionally(IllegalStateException("null sdp"))
                }
                override fun onCreateFailure(error: String?) { d.completeExceptionally(IllegalStateException("createAnswer: $error")) }
            }, MediaConstraints())
            return d.await()
        }
    }

    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private val feeds = ConcurrentHashMap<String, Feed>()
    @Volatile var started = false
        private set

    /** True while the pipeline is up and [VideoRuntime.state] is "running". */
    val isRunning: Boolean get() = started && VideoRuntime.state == "running"

    /** Idempotent. Throws on hard failure (e.g. no camera). */
    fun start() {
        if (started) return
        VideoRuntime.state = "starting"
        try {
            // The library must be initialised before any factory is built.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions()
            )
            val egl = EglBase.create(null, EglBase.CONFIG_PLAIN)
            eglBase = egl
            // Software encoder fallback for devices where hardware encode is missing or broken.
            val venc = object : VideoEncoderFactory {
                private val hw = DefaultVideoEncoderFactory(egl.eglBaseContext, true, true)
                private val sw = SoftwareVideoEncoderFactory()
                override fun createEncoder(info: VideoCodecInfo): VideoEncoder? =
                    hw.createEncoder(info) ?: sw.createEncoder(info)
                override fun getSupportedCodecs(): Array<VideoCodecInfo> =
                    (hw.supportedCodecs + sw.supportedCodecs).toSet().toTypedArray()
            }
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(venc)
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
                .createPeerConnectionFactory()

            val enumerator = Camera2Enumerator(context)
            val allCams = enumerateCameras(enumerator)
            VideoRuntime.cameras = allCams
            VideoRuntime.maxConcurrentAdvertised = advertisedConcurrency()

            // fail only if there is no camera at all
            if (allCams.isEmpty()) throw IllegalStateException("no camera on this device")

            // Role assignment based on camera facing
            val fpvCam = allCams.firstOrNull { it.facing == "front" }
            // With no back camera, the first camera becomes down. If that camera is the front one,
            // the id check below skips the fpv feed.
            val downCam = allCams.firstOrNull { it.facing == "back" }
                ?: allCams.first()

            val down = Feed("down", downCam.id, true, factory!!, egl, context, fpvCam?.id?.takeIf { it != downCam.id })
            down.start()
            feeds["down"] = down

            // A failed fpv start is logged and swallowed; the pipeline still starts with down
            // only.
            if (fpvCam != null && fpvCam.id != downCam.id) {
                try {
                    val fpv = Feed("fpv", fpvCam.id, false, factory!!, egl, context)
                    // Not in the map yet, so stop() would miss it: a failed start frees it here.
                    try { fpv.start() } catch (e: Throwable) { fpv.dispose(); throw e }
                    feeds["fpv"] = fpv
                } catch (e: Throwable) {
                    LogStore.warn("video", "⚠️ Front FPV camera startup failed (HAL concurrency restricted): ${e.message}. Falling back gracefully to Nadir-only.")
                }
            }

            publishFeeds()
            // started flips only after every feed is up and published.
            started = true
            VideoRuntime.state = "running"
            VideoRuntime.encoder = "libwebrtc"
            val status = if (feeds.containsKey("fpv")) "Dual FPV+Down Active" else "Single Down (HAL Limited)"
            LogStore.info(
                "video",
                "pipeline running [$status]: ${feeds.size} feed(s) [fpv=${fpvCam?.id ?: "none"}, down=${downCam.id}], ${allCams.size} camera(s)"
            )
        } catch (e: Exception) {
            VideoRuntime.state = "error"
            VideoRuntime.lastError = e.message
            LogStore.warn("video", "pipeline start failed: ${e.message}")
            // Partial setup is torn down. The "error" state survives, because stop() leaves it
            // unchanged.
            stop()
            throw e
        }
    }

    /** Tear everything down. Idempotent. */
    fun stop() {
        // Safe to call again: empty feeds and null handles make it a no-op.
        for ((_, f) in feeds) f.dispose()
        feeds.clear()
        try { factory?.dispose() } catch (_: Throwable) {}
        try { eglBase?.release() } catch (_: Throwable) {}
        factory = null; eglBase = null
        started = false
        VideoRuntime.feeds = emptyList()
        if (VideoRuntime.state != "error") VideoRuntime.state = "stopped"
    }

    /** The down feed's captured track (e.g. for a local preview). Null if the feed isn't running. */
    fun primaryTrack(): VideoTrack? = feeds["down"]?.track
    fun addSinkToDown(sink: VideoSink) { feeds["down"]?.addSink(sink) }
    fun removeSinkFromDown(sink: VideoSink) { feeds["down"]?.removeSink(sink) }
    /**
     * Without an fpv feed, these sinks attach to the down feed.
     */
    fun addSinkToFpv(sink: VideoSink) { (feeds["fpv"] ?: feeds["down"])?.addSink(sink) }
    fun removeSinkFromFpv(sink: VideoSink) { (feeds["fpv"] ?: feeds["down"])?.removeSink(sink) }

    fun addSinkToPrimary(sink: VideoSink) { addSinkToDown(sink) }
    fun removeSinkFromPrimary(sink: VideoSink) { removeSinkFromDown(sink) }

    /**
     * An unknown feedId is served from the primary feed, not rejected.
     */
    suspend fun createWhepSession(feedId: String, offerSdp: String): Pair<String, String> =
        feeds[feedId]?.createWhepSession(offerSdp)
            ?: feeds.values.find { it.primary }?.createWhepSession(offerSdp)
            ?: throw IllegalStateException("no such feed: $feedId")

    /**
     * Unlike session creation, closing has no primary fallback.
     */
    fun closeSession(feedId: String, sessionId: String): Boolean =
        feeds[feedId]?.closeSession(sessionId) ?: false

    /** Whether a feed with this id exists. */
    fun hasFeed(feedId: String): Boolean = feeds.containsKey(feedId)

    /** A feed's captured track. Null if the feed isn't running. */
    fun trackFor(feedId: String): VideoTrack? = feeds[feedId]?.track

    /** The shared PeerConnectionFactory. */
    fun peerFactory(): PeerConnectionFactory? = factory

    /** Applies a composite layout ("off", "side_by_side", "stacked") to the primary feed, live; false if it can't. */
    fun setCompositeLayout(layout: String): Boolean =
        (feeds["down"]?.applyMode(layout) ?: false).also { if (it) VideoRuntime.compositeLayout = layout }

    /** Soft power ON/OFF. Stops sensor + kills viewers on OFF; restarts on ON. */
    fun setPower(enabled: Boolean) {
        for ((_, f) in feeds) f.setPower(enabled)
        VideoRuntime.state = if (enabled) "running" else "stopped"
    }

    fun switchCamera(feedId: String, cameraId: String): Boolean {
        val f = feeds[feedId] ?: feeds.values.find { it.primary } ?: return false
        // Only ids from the last enumeration are accepted. The switch runs asynchronously, so true
        // means the switch was requested, not that it completed.
        if (VideoRuntime.cameras.none { it.id == cameraId }) return false
        f.switchTo(cameraId) { publishFeeds() }
        return true
    }

    private fun publishFeeds() {
        // The primary feed is listed first.
        VideoRuntime.feeds = feeds.values.sortedByDescending { it.primary }.map {
            VideoRuntime.FeedDesc(
                feedId = it.feedId, cameraId = it.cameraId, whepPath = it.feedId, primary = it.primary
            )
        }
    }

    private fun enumerateCameras(enumerator: Camera2Enumerator): List<VideoRuntime.CameraDesc> {
        return enumerator.deviceNames.map { name ->
            val facing = when {
                enumerator.isBackFacing(name) -> "back"
                enumerator.isFrontFacing(name) -> "front"
                else -> "external"
            }
            val best = runCatching {
                // Largest by pixel count, e.g. 1920x1080 = 2,073,600 beats 1280x720 = 921,600.
                // Enumeration errors yield "unknown".
                enumerator.getSupportedFormats(name)?.maxByOrNull { it.width * it.height }
            }.getOrNull()
            val res = best?.let { "${it.width}x${it.height}" } ?: "unknown"
            VideoRuntime.CameraDesc(
                id = name,
                label = "${facing.replaceFirstChar { it.uppercase() }} camera ($name)",
                facing = facing, resolution = res
            )
        }
    }

    /**
     * Largest set of cameras the device advertises as usable concurrently (API 30+);
     * 1 on older releases or on error.
     */
    private fun advertisedConcurrency(): Int {
        // The concurrent-camera query exists from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return 1
        return runCatching {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Each entry is a set of camera ids that can stream together; the largest set's size
            // is reported.
            cm.concurrentCameraIds.maxOfOrNull { it.size } ?: 1
        }.getOrDefault(1)
    }

}

// --- coroutine bridges over the callback-based WebRTC SDP API (WHEP answers here, WHIP offers in WhipPublisher) ---
internal suspend fun setRemote(pc: PeerConnection, sd: SessionDescription) {
    val d = CompletableDeferred<Unit>()
    pc.setRemoteDescription(object : SdpObserverAdapter() {
        override fun onSetSuccess() { d.complete(Unit) }
        override fun onSetFailure(error: String?) { d.completeExceptionally(IllegalStateException("setRemote: $error")) }
    }, sd)
    d.await()
}
internal suspend fun setLocal(pc: PeerConnection, sd: SessionDescription) {
    val d = CompletableDeferred<Unit>()
    pc.setLocalDescription(object : SdpObserverAdapter() {
        override fun onSetSuccess() { d.complete(Unit) }
        override fun onSetFailure(error: String?) { d.completeExceptionally(IllegalStateException("setLocal: $error")) }
    }, sd)
    d.await()
}
