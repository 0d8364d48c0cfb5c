/*
 * Records frames from a pipeline's primary stream into H.264 MP4 files at 640×480 and 30 fps.
 * `onFrame` converts each frame to I420 on the caller's thread and queues the encoding on a
 * single-thread worker. Encoder and muxer setup, encoding, release and segment rollover all run on
 * that worker in the order they were submitted. `isRecording` is flipped immediately on the
 * calling thread and gates `onFrame`. `start` begins recording before attaching the sink, and
 * `stop` detaches before stopping.
 */
package com.zalsatra.agent.video

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer

import com.zalsatra.agent.core.LogStore

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class LocalVideoRecorder(private val context: Context) : VideoSink {
    companion object {
        private const val WIDTH = 640
        private const val HEIGHT = 480
        private const val FRAME_RATE = 30
        private const val I_FRAME_INTERVAL = 1
        private const val BITRATE = 2_000_000
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val SEGMENT_DURATION_MS = 300_000L // 5 minutes
    }

    /**
     * A single thread keeps init, encode and release in submission order, so the encoder and muxer
     * are not used while being recreated.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "agent-recorder") }
    private var encoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var trackIndex = -1
    /**
     * Start and stop use `getAndSet` on this flag. A repeated start or stop therefore returns
     * without queuing work.
     */
    private val isRecording = AtomicBoolean(false)
    private var isMuxerStarted = false
    private var pipeline: VideoPipeline? = null

    /**
     * These fields are volatile because they are written on the worker or caller thread and read
     * elsewhere. "NONE" and -1 mean nothing is being recorded.
     */
    @Volatile
    var currentRecordingFile: File? = null
        private set
    @Volatile
    var currentVideoFileName: String = "NONE"
        private set
    @Volatile
    var currentFrameId: Long = -1
        private set
    private var frameIndex = 0L
    @Volatile
    private var segmentStartTimeMs = 0L

    val recordingsDir: File
        get() {
            // `mkdirs` runs on every read, so callers always get an existing directory when
            // creation succeeds.
            val dir = File(context.getExternalFilesDir(null), "recordings")
            dir.mkdirs()
            return dir
        }

    fun start(pipeline: VideoPipeline, targetDir: File? = null) {
        this.pipeline = pipeline
        startRecording(targetDir)
        // Frames start arriving only after recording has been requested, so `onFrame` passes its
        // `isRecording` check.
        pipeline.addSinkToPrimary(this)
    }

    fun stop() {
        // The sink is detached first so no new frames are queued behind the release.
        pipeline?.removeSinkFromPrimary(this)
        pipeline = null
        stopRecording()
    }

    /**
     * Initializes the local file mp4 encoder and starts recording.
     */
    fun startRecording(targetDir: File? = null) {
        if (isRecording.getAndSet(true)) return
        // Set here too, so frames arriving before the worker's init don't see a stale segment.
        segmentStartTimeMs = System.currentTimeMillis()
        worker.execute {
            try {
                initEncoderAndMuxer(targetDir)
                LogStore.info("recorder", "Local Flight Video Recorder started -> ${currentRecordingFile?.name}")
            } catch (e: Exception) {
                // If setup fails, the flag is cleared, so a later `startRecording` can try again.
                isRecording.set(false)
                currentVideoFileName = "NONE"
                currentFrameId = -1
                LogStore.warn("recorder", "Failed to initialize recorder: ${e.message}")
            }
        }
    }

    /**
     * Stops and releases the local video recorder resources.
     */
    fun stopRecording() {
        if (!isRecording.getAndSet(false)) return
        worker.execute {
            releaseEncoderAndMuxer()
            currentVideoFileName = "NONE"
            currentFrameId = -1
            LogStore.info("recorder", "Local Flight Video Recorder stopped")
        }
    }

    private fun initEncoderAndMuxer(targetDir: File? = null) {
        // The file name includes the segment's start time in epoch milliseconds plus the fps and
        // resolution, for example `video_epoch_<ms>_fps30_640x480.mp4`.
        segmentStartTimeMs = System.currentTimeMillis()
        frameIndex = 0L
        val nameInfo = "video_epoch_${segmentStartTimeMs}_fps${FRAME_RATE}_${WIDTH}x${HEIGHT}.mp4"
        val targetFile = if (targetDir != null) File(targetDir, nameInfo) else File(recordingsDir, nameInfo)
        currentRecordingFile = targetFile
        currentVideoFileName = nameInfo
        currentFrameId = 0L
        
        muxer = MediaMuxer(targetFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // The muxer cannot start until the encoder reports its output format. Track setup is
        // therefore deferred to the first encoded buffer.
        isMuxerStarted = false
        trackIndex = -1

        val format = MediaFormat.createVideoFormat(MIME_TYPE, WIDTH, HEIGHT)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)

        val codec = MediaCodec.createEncoderByType(MIME_TYPE)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        encoder = codec
    }

    override fun onFrame(frame: VideoFrame) {
        if (!isRecording.get()) return

        // Segment rotation: rotate output file every 5 minutes of active recording
        if (System.currentTimeMillis() - segmentStartTimeMs > SEGMENT_DURATION_MS) {
            // Reset at once, so the frames behind this one don't queue another rotation.
            segmentStartTimeMs = System.currentTimeMillis()
            worker.execute {
                releaseEncoderAndMuxer()
                // The new segment goes to the same folder as the one it follows.
                initEncoderAndMuxer(currentRecordingFile?.parentFile)
            }
            return
        }

        // Frames of another size (a composite) are scaled to the encoder's 640×480 first.
        val b = frame.buffer
        val scaled = if (b.width != WIDTH || b.height != HEIGHT) b.cropAndScale(0, 0, b.width, b.height, WIDTH, HEIGHT) else null
        // Frames whose buffer can't be converted to I420 are dropped.
        val i420 = try { (scaled ?: b).toI420() } catch (e: Throwable) { null } finally { scaled?.release() } ?: return
        // This publishes the current `frameIndex`. The worker only advances it after queuing a
        // frame, so frames still waiting in the queue report the same value.
        currentFrameId = frameIndex
        worker.execute {
            try {
                encodeFrame(i420)
            } catch (e: Exception) {
                LogStore.warn("recorder", "Failed to encode frame: ${e.message}; recording stopped")
                stopRecording()
            } finally {
                // The I420 buffer is released whether encoding succeeds, fails or returns early.
                i420.release()
            }
        }
    }

    private fun encodeFrame(i420: VideoFrame.I420Buffer) {
        // If the encoder or muxer is not set up yet, or has been released, the frame is skipped.
        val currentEncoder = encoder ?: return
        val currentMuxer = muxer ?: return

        // The wait for an input buffer is 10 ms. If none is free, this frame's data is skipped,
        // but ready output is still drained below.
        val inputBufferIndex = currentEncoder.dequeueInputBuffer(10000)
        if (inputBufferIndex >= 0) {
            val inputBuffer = currentEncoder.getInputBuffer(inputBufferIndex) ?: return
            inputBuffer.clear()
            // For 640×480, Y is 307200 bytes and each chroma plane is 76800 bytes, so 460800 bytes
            // are queued.
            val ySize = i420.width * i420.height
            val uSize = (i420.width / 2) * (i420.height / 2)
            inputBuffer.put(i420.dataY)
            inputBuffer.put(i420.dataU)
            inputBuffer.put(i420.dataV)
            
            // Timestamps come from the frame count, not the wall clock. Frame 30 gets
            // 30·1_000_000/30 = 1_000_000 µs.
            val timeUs = frameIndex * 1_000_000L / FRAME_RATE
            frameIndex++
            currentEncoder.queueInputBuffer(inputBufferIndex, 0, ySize + uSize * 2, timeUs, 0)
        }

        val bufferInfo = MediaCodec.BufferInfo()
        // A zero timeout makes draining non-blocking. Any negative status, such as a format change
        // or no output ready, ends the loop.
        var outputBufferIndex = currentEncoder.dequeueOutputBuffer(bufferInfo, 0)
        while (outputBufferIndex >= 0) {
            val encodedData = currentEncoder.getOutputBuffer(outputBufferIndex)
            if (encodedData != null && bufferInfo.size > 0) {
                // The track is added once, using the encoder's current output format, and then the
                // muxer is started.
                if (!isMuxerStarted) {
                    val newFormat = currentEncoder.outputFormat
                    trackIndex = currentMuxer.addTrack(newFormat)
                    currentMuxer.start()
                    isMuxerStarted = true
                }
                if (isMuxerStarted) {
                    // The buffer is limited to the sample's bytes before writing.
                    encodedData.position(bufferInfo.offset)
                    encodedData.limit(bufferInfo.offset + bufferInfo.size)
                    currentMuxer.writeSampleData(trackIndex, encodedData, bufferInfo)
                }
            }
            currentEncoder.releaseOutputBuffer(outputBufferIndex, false)
            outputBufferIndex = currentEncoder.dequeueOutputBuffer(bufferInfo, 0)
        }
    }

    private fun releaseEncoderAndMuxer() {
        // Encoder and muxer are released in separate try blocks, so a failure in one does not skip
        // the other.
        try {
            encoder?.stop()
            encoder?.release()
        } catch (e: Throwable) {}
        try {
            // `MediaMuxer.stop` is only called on a muxer that was started.
            if (isMuxerStarted) {
                muxer?.stop()
            }
            muxer?.release()
        } catch (e: Throwable) {}
        // Nulling these makes a queued `encodeFrame` return early instead of using released
        // objects.
        encoder = null
        muxer = null
        isMuxerStarted = false
    }
}
