package com.zalsatra.agent.vision

import android.content.Context
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.video.VideoPipeline
import com.zalsatra.agent.video.VideoRuntime
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.tensorflow.lite.Interpreter
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * On-device object detection for ONE camera role (fpv | down).
 *
 *  - One engine instance per role, attached to its own camera sink in [VideoPipeline].
 *  - Each engine emits JSON detection batches tagged with [cameraRole].
 *  - Inference runs on a per-engine [ExecutorService] so the camera delivery thread
 *    stays responsive.
 *
 * Cost-optimizations:
 *  - Input and output buffers are allocated ONCE per engine, not per frame.
 *  - The frame is scaled and converted to I420, then to RGB directly into the input buffer.
 *  - Single-flight guard prevents inference from queuing if the worker is busy.
 *
 * Every batch is tagged with `model_id = VideoRuntime.visionModelId`
 * (falling back to `ssd-mobilenet-v1`); the inference backend is mirrored
 * in [VideoRuntime.visionBackend].
 *
 * Model assets (used unless [VisionModels] selects a custom model file):
 *   assets/detect.tflite  300×300×3 uint8, outputs (boxes, classes, scores, num).
 *   assets/labelmap.txt   class names, one per line.
 */
class VisionEngine(
    private val context: Context,
    val cameraRole: String = "fpv",
    private val sharedInterpreter: Interpreter? = null,
    private val interpreterLock: Any = Object(),
) : VideoSink {

    private var lastInferenceMs: Long = 0L

    companion object {
        private const val MODEL_ASSET = "detect.tflite"
        private const val LABELS_ASSET = "labelmap.txt"
        private const val MODEL_ID = "ssd-mobilenet-v1"

        private const val INPUT_SIZE = 300
        private const val INFERENCE_INTERVAL_FPV_MS = 300L   // ~3 fps target
        private const val INFERENCE_INTERVAL_DOWN_MS = 500L  // ~2 fps target
        private const val MAX_DETECTIONS = 10
        private const val SCORE_THRESHOLD = 0.45f
    }

    /** Emits one JSON object per detection batch. */
    private val _batches = MutableSharedFlow<String>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Each item is one JSON batch for this engine's cameraRole.
     */
    val batches: SharedFlow<String> = _batches

    @Volatile private var isRunning = AtomicBoolean(false)
    @Volatile private var interpreter: Interpreter? = null
    @Volatile private var delegateToClose: AutoCloseable? = null
    @Volatile private var worker: ExecutorService? = null
    @Volatile private var pipeline: VideoPipeline? = null
    private val busy = AtomicBoolean(false)

    private var labels: List<String> = emptyList()
    private val frameSeq = AtomicLong(0)

    // Telemetry: rolling 3 s window for detections/sec
    private var windowStartMs = System.currentTimeMillis()
    private var windowBatches = 0

    // Pre-allocated reusable buffers (cost optimization).
    private val inputBuf = ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 3).order(ByteOrder.nativeOrder())
    private val outBoxes = Array(1) { Array(MAX_DETECTIONS) { FloatArray(4) } }
    private val outClasses = Array(1) { FloatArray(MAX_DETECTIONS) }
    private val outScores = Array(1) { FloatArray(MAX_DETECTIONS) }
    private val outCount = FloatArray(1)

    fun start(pipeline: VideoPipeline) {
        this.pipeline = pipeline
        // Create a worker if there is none or the previous one was shut down.
        if (worker == null || worker?.isShutdown == true) {
            // stop() shuts the worker down, so a restart needs a fresh executor.
            worker = Executors.newSingleThreadExecutor { r -> Thread(r, "zalsatra-vision-$cameraRole") }
        }
        isRunning.set(true)
        // Clears a guard left set by a task that was cut off by a previous stop().
        busy.set(false)
        try {
            labels = context.assets.open(LABELS_ASSET).bufferedReader().readLines()

            if (sharedInterpreter != null) {
                // Shared interpreter path: reuse the interpreter handed to this engine.
                interpreter = sharedInterpreter
                // Fills the runtime mirrors only if unset, so values set by whoever owns the
                // shared interpreter are kept.
                if (VideoRuntime.visionBackend == null) VideoRuntime.visionBackend = "cpu"
                if (VideoRuntime.visionModelId == null) VideoRuntime.visionModelId = VisionModels.activeId()
            } else {
                // Standalone path — load our own interpreter.
                val activeId = VisionModels.activeId()
                val customFile = if (activeId != MODEL_ID) {
                    VisionModels.customFile(context, activeId)
                } else null
                // If no custom file is found, this falls back to the bundled asset and reports the
                // default id.
                val modelBuffer: MappedByteBuffer = if (customFile != null) {
                    FileInputStream(customFile).use { it.channel
                        .map(FileChannel.MapMode.READ_ONLY, 0, customFile.length()) }
                } else {
                    // The asset lives inside the package file, so it is mapped at its offset and
                    // declared length.
                    context.assets.openFd(MODEL_ASSET).use { afd ->
                        FileInputStream(afd.fileDescriptor).channel
                            .map(FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength)
                    }
                }
                val effectiveId = if (customFile != null) activeId else MODEL_ID
                val accel = InferenceAccelerator.build(modelBuffer, context)
                interpreter = accel.interpreter
                delegateToClose = accel.delegateToClose
                VideoRuntime.visionBackend = accel.backend
                VideoRuntime.visionModelId = effectiveId
            }

            if (cameraRole == "down") pipeline.addSinkToDown(this) else pipeline.addSinkToFpv(this)
            LogStore.info("vision", "[$cameraRole] engine running on cpu")
        } catch (e: Exception) {
            LogStore.warn("vision", "[$cameraRole] engine start failed: ${e.message}")
            // Undoes partial setup such as the worker and a loaded interpreter.
            stop()
        }
    }

    fun stop() {
        isRunning.set(false)
        if (cameraRole == "down") pipeline?.removeSinkFromDown(this) else pipeline?.removeSinkFromFpv(this)
        pipeline = null
        val w = worker
        worker = null
        // The worker is drained for up to 1 s before the interpreter is closed, so a running
        // inference can finish first.
        w?.shutdown()
        runCatching { w?.awaitTermination(1, TimeUnit.SECONDS) }
        // Only close the interpreter/delegate we own — never close the shared one.
        if (sharedInterpreter == null) {
            val old = interpreter
            interpreter = null
            // The interpreter goes first, as it still uses the delegate until it is closed.
            runCatching { old?.close() }
            runCatching { delegateToClose?.close() }
            delegateToClose = null
        } else {
            interpreter = null
            delegateToClose = null
        }
        // Reset telemetry mirrors
        if (VideoRuntime.visionBackend != null) {
            // Clears the mirrors shared with other engines.
            VideoRuntime.visionBackend = null
            VideoRuntime.visionModelId = null
            VideoRuntime.detectionsPerSec = 0.0
        }
    }

    override fun onFrame(frame: VideoFrame) {
        if (!isRunning.get() || interpreter == null) return

        val now = System.currentTimeMillis()
        val interval = if (cameraRole == "down") INFERENCE_INTERVAL_DOWN_MS else INFERENCE_INTERVAL_FPV_MS
        if (now - lastInferenceMs < interval) return
        // Only one frame can be in flight. Every early return after this point must clear busy, or
        // inference stops for good.
        if (!busy.compareAndSet(false, true)) return
        // The timestamp is taken only after winning the guard, so frames dropped while busy do not
        // push the next inference back.
        lastInferenceMs = now

        val w = worker?.takeIf { !it.isShutdown } ?: run { busy.set(false); return }

        // Convert + scale on the WebRTC delivery thread (allocates ONE small I420Buffer).
        // Then hand off the heavy work (I420 -> RGB conversion + TFLite run) to the worker.
        val source = frame.buffer
        val scaled = runCatching {
            // The whole frame is scaled to 300×300 without preserving aspect ratio. This matches
            // the box normalization used below.
            source.cropAndScale(0, 0, source.width, source.height, INPUT_SIZE, INPUT_SIZE)
        }.getOrNull() ?: run { busy.set(false); return }
        val i420 = runCatching { scaled.toI420() }.getOrNull()
        scaled.release()
        if (i420 == null) { busy.set(false); return }
        // The frame is not carried into the worker. Only the I420 copy and the rotation value are
        // passed on.
        val rot = frame.rotation

        try {
            w.execute {
                try {
                    infer(i420, rot)
                } catch (e: Throwable) {
                    LogStore.warn("vision", "inference failed: ${e.message}")
                } finally {
                    i420.release()
                    busy.set(false)
                }
            }
        } catch (_: Throwable) {
            // execute can reject the task once the worker is shut down. The buffer and the guard
            // are then released here instead of in the task.
            i420.release(); busy.set(false)
        }
    }

    // ── Inference ───────────────────────────────────────────────────────────────

    private fun infer(i420: VideoFrame.I420Buffer, rot: Int) {
        // A local copy, so a concurrent stop() nulling the field cannot affect this run.
        val tflite = interpreter ?: return
        yuvToRgbInput(i420)

        // The interpreter may be shared with the other camera's engine and is not thread-safe.
        synchronized(interpreterLock) { tflite.runForMultipleInputsOutputs(
            arrayOf<Any>(inputBuf),
            mapOf(
                0 to outBoxes,    // [1,10,4]  ymin,xmin,ymax,xmax (normalized)
                1 to outClasses,  // [1,10]    class index
                2 to outScores,   // [1,10]    confidence 0-1
                3 to outCount,    // [1]       number of valid detections
            ),
        ) }

        // Pixel output assumes a 640×480 frame, with the sides swapped for 90/270, whatever size
        // the camera delivers.
        val pipeW = if (rot == 90 || rot == 270) 480 else 640
        val pipeH = if (rot == 90 || rot == 270) 640 else 480
        // Caps the count at the output array size in case the model reports more slots than were
        // allocated.
        val n = minOf(outCount[0].toInt(), MAX_DETECTIONS)
        val detector = com.zalsatra.agent.http.DetectorSettings.applied[cameraRole]

        val detArray = buildJsonArray {
            for (i in 0 until n) {
                val score = outScores[0][i]
                if (score < (detector?.minConfidence?.toFloat() ?: SCORE_THRESHOLD)) continue
                val box = outBoxes[0][i]

                // Raw SSD coordinates from the model (in the sensor frame, *before* WebRTC rotation).
                var rawX = clamp01(box[1])
                var rawY = clamp01(box[0])
                var rawW = clamp01(box[3]) - rawX
                var rawH = clamp01(box[2]) - rawY
                // Drops boxes that collapse to zero or negative size after clamping to [0,1].
                if (rawW <= 0f || rawH <= 0f) continue

                // Map back to the rotated frame.
                val pipeXf: Float; val pipeYf: Float; val pipeWf: Float; val pipeHf: Float
                // Normalized box rotated into the delivered frame orientation. For example, at rot
                // 90, raw x=0.1, y=0.2, w=0.3, h=0.4 becomes x=0.4, y=0.1, w=0.4, h=0.3. With a
                // 480×640 frame that is x=192, y=64, width=192, height=192 px.
                when (rot) {
                    90 -> {
                        pipeXf = 1f - (rawY + rawH); pipeYf = rawX
                        pipeWf = rawH;               pipeHf = rawW
                    }
                    270 -> {
                        pipeXf = rawY;               pipeYf = 1f - (rawX + rawW)
                        pipeWf = rawH;               pipeHf = rawW
                    }
                    180 -> {
                        pipeXf = 1f - (rawX + rawW); pipeYf = 1f - (rawY + rawH)
                        pipeWf = rawW;               pipeHf = rawH
                    }
                    else -> {
                        pipeXf = rawX;               pipeYf = rawY
                        pipeWf = rawW;               pipeHf = rawH
                    }
                }

                val classIdx = outClasses[0][i].toInt()
                // Labels are looked up at classIdx + 1; unknown ids fall back to "object-<id>".
                val label = labels.getOrNull(classIdx + 1) ?: "object-$classIdx"
                if (label == "???") continue  // reserved "???" slot
                if (detector != null && detector.classes.isNotEmpty() && label !in detector.classes) continue

                // ── Geo-location via TargetGeoLocator.computeTargetCoordinates ──
                // Drone pose arguments are left at their defaults; only the mount pitch is set.
                val estimate = TargetGeoLocator.computeTargetCoordinates(
                    targetClass = label,
                    confidence = score.toDouble(),
                    bboxNorm = floatArrayOf(pipeXf, pipeYf, pipeWf, pipeHf),
                    cameraMountPitchDeg = if (cameraRole == "down") -90.0 else 0.0,
                )
                if (estimate != null) {
                    // Overwritten for every geolocated detection, so the last one in the batch
                    // wins.
                    AgentState.lastDetectedTargetSummary =
                        "🎯 $label: ${"%.5f".format(estimate.targetLat)}, ${"%.5f".format(estimate.targetLon)} " +
                        "(${"%.1f".format(estimate.groundDistanceMeters)}m, ${"%.0f".format(estimate.bearingDeg)}°)"
                }

                add(buildJsonObject {
                    put("bbox", buildJsonObject {
                        put("x", (pipeW * pipeXf).toDouble())
                        put("y", (pipeH * pipeYf).toDouble())
                        put("width", (pipeW * pipeWf).toDouble())
                        put("height", (pipeH * pipeHf).toDouble())
                    })
                    put("class_label", label)
                    put("confidence", score.toDouble())
                    estimate?.let { e ->
                        put("geo_location", buildJsonObject {
                            put("target_lat", e.targetLat)
                            put("target_lon", e.targetLon)
                            put("ground_distance_m", e.groundDistanceMeters)
                            put("slant_range_m", e.slantRangeMeters)
                            put("bearing_deg", e.bearingDeg)
                        })
                    }
                })
            }
        }

        // ── Dynamic body — model_id from VideoRuntime.visionModelId ───────────────────
        val modelId = VideoRuntime.visionModelId ?: MODEL_ID
        val body = buildJsonObject {
            put("model_id", modelId)
            put("camera_id", cameraRole)
            put("camera_role", cameraRole)
            // Counts emitted batches, not camera frames, because throttled and dropped frames
            // never reach this point.
            put("frame_id", frameSeq.incrementAndGet())
            put("ts_ms", System.currentTimeMillis())
            put("frame_width", pipeW)
            put("frame_height", pipeH)
            put("detections", detArray)
        }
        // Never suspends. With 8 buffered entries full, the oldest batch is discarded for slow
        // collectors.
        _batches.tryEmit(body.toString())

        // Telemetry — rolling 3s window
        windowBatches++
        val nowMs = System.currentTimeMillis()
        if (nowMs - windowStartMs >= 3000) {
            val elapsed = (nowMs - windowStartMs).toDouble()
            // Batches per second, empty ones included, not detections. For example, 9 batches over
            // 3000 ms gives 3.0.
            VideoRuntime.detectionsPerSec = windowBatches * 1000.0 / elapsed
            windowStartMs = nowMs
            windowBatches = 0
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    private fun yuvToRgbInput(i420: VideoFrame.I420Buffer) {
        val yPlane = i420.dataY
        val uPlane = i420.dataU
        val vPlane = i420.dataV
        val yStride = i420.strideY
        val uStride = i420.strideU
        val vStride = i420.strideV

        inputBuf.clear()
        for (row in 0 until INPUT_SIZE) {
            val yRow = row * yStride
            val cRow = row shr 1
            for (x in 0 until INPUT_SIZE) {
                // Chroma is 4:2:0, so each U/V sample at (row/2, x/2) covers a 2×2 block of luma
                // pixels.
                val y = (yPlane.get(yRow + x).toInt() and 0xFF) - 16
                val cx = x shr 1
                val cb = (uPlane.get(cRow * uStride + cx).toInt() and 0xFF) - 128
                val cr = (vPlane.get(cRow * vStride + cx).toInt() and 0xFF) - 128
                // Luma below 16 is clamped to 0 so it maps to black instead of a negative value.
                val yc = maxOf(y, 0) * 1192          // BT.601 luma expansion × 1024
                // Fixed-point BT.601 scaled by 1024, written as interleaved R, G, B. For example,
                // Y=235 with Cb=Cr=128 gives yc=219*1192=261048, and 261048 shr 10 = 254 on each
                // channel.
                inputBuf.put(clampByte((yc + cr * 1634) shr 10))
                inputBuf.put(clampByte((yc - cr * 833 - cb * 400) shr 10))
                inputBuf.put(clampByte((yc + cb * 2066) shr 10))
            }
        }
        // The interpreter reads from position 0, so the buffer is rewound after 270000 bytes
        // (300*300*3) are written.
        inputBuf.rewind()
    }

    private fun clampByte(v: Int): Byte = minOf(255, maxOf(0, v)).toByte()
    private fun clamp01(v: Float): Float = minOf(1f, maxOf(0f, v))
}
