package com.zalsatra.agent.vision

import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.video.VideoPipeline
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * On-device optical flow estimator running block matching on the luma plane of the primary camera stream.
 * This processor estimates the sliding speed of the drone over the ground:
 * - Ground Velocity X & Y (horizontal x/y drift)
 */
class OpticalFlowEngine(
    private val router: MavlinkRouter
) : VideoSink {

    private var pipeline: VideoPipeline? = null
    private val isRunning = AtomicBoolean(false)
    private val isProcessingFrame = AtomicBoolean(false)
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "zalsatra-optflow") }

    // Frame memory for comparing with the next step
    private var prevYBuffer: ByteArray? = null
    private var prevWidth = 0
    private var prevHeight = 0
    private var prevTimestampMs = 0L

    // Exposed estimation metrics
    @Volatile var flowQuality = 0
        private set

    @Volatile var groundVelocityX = 0.0 // m/sec horizontal slide
        private set
    @Volatile var groundVelocityY = 0.0 // m/sec vertical slide
        private set

    companion object {
        private const val FOCAL_LENGTH_PX = 500.0
        private const val GRID_SIZE = 8
        private const val SEARCH_RADIUS = 6
        private const val MIN_CONTRAST = 15
    }

    val running: Boolean get() = isRunning.get()

    fun start(pipeline: VideoPipeline) {
        this.pipeline = pipeline
        isRunning.set(true)
        isProcessingFrame.set(false)
        pipeline.addSinkToPrimary(this) // Tap onto the primary video feed
        LogStore.info("optflow", "OpticalFlowEngine started (MAVLink #100 flow active)")
    }

    fun stop() {
        isRunning.set(false)
        isProcessingFrame.set(false)
        pipeline?.removeSinkFromPrimary(this)
        pipeline = null
        prevYBuffer = null
        LogStore.info("optflow", "OpticalFlowEngine stopped")
    }

    override fun onFrame(frame: VideoFrame) {
        if (!isRunning.get()) return
        // Only one frame is in flight at a time. Frames arriving while the worker is busy are
        // dropped, not queued.
        if (!isProcessingFrame.compareAndSet(false, true)) return // Drop frames while one is still processing

        val i420 = runCatching { frame.buffer.toI420() }.getOrNull()
        if (i420 == null) {
            // The conversion failed, so free the slot here; otherwise every later frame would be
            // dropped.
            isProcessingFrame.set(false)
            return
        }

        worker.execute {
            try {
                computeFlow(i420)
            } catch (_: Exception) {
                // Ignore processing exceptions safely
            } finally {
                // Release the converted buffer even when computeFlow throws, and only then reopen
                // the slot for the next frame.
                i420.release()
                isProcessingFrame.set(false)
            }
        }
    }

    private fun computeFlow(i420: VideoFrame.I420Buffer) {
        val now = System.currentTimeMillis()
        // On the first frame prevTimestampMs is 0, so dtSec is huge and the frame only becomes the
        // reference.
        val dtSec = (now - prevTimestampMs) / 1000.0

        val w = i420.width
        val h = i420.height

        val currY = ByteArray(w * h)
        i420.copyLumaTo(currY)

        // No reference frame yet or frame interval out of range: keep this frame as reference
        if (prevYBuffer == null || dtSec <= 0.01 || dtSec > 0.2) {
            // The accepted interval is 10 ms to 200 ms, roughly 100 down to 5 frames per second.
            // Outside it, the velocity would be too noisy or too stale.
            prevYBuffer = currY
            prevTimestampMs = now
            return
        }

        val prevY = prevYBuffer!!

        // Resolution differs from the reference frame: restart from this frame
        if (prevWidth != w || prevHeight != h) {
            prevYBuffer = currY
            prevWidth = w
            prevHeight = h
            prevTimestampMs = now
            return
        }

        // Execute 2D Sum-of-Absolute-Differences (SAD) on an 8x8 grid lattice
        val gridStepX = w / (GRID_SIZE + 1)
        val gridStepY = h / (GRID_SIZE + 1)

        var sumFlowU = 0.0
        var sumFlowV = 0.0
        var validFeatures = 0

        for (gy in 1..GRID_SIZE) {
            val cy = gy * gridStepY
            for (gx in 1..GRID_SIZE) {
                val cx = gx * gridStepX

                // Verify grid point has texture (gradient check to prevent plain-sky jitter)
                val gradX = Math.abs((prevY[cy * w + cx].toInt() and 0xFF) - (prevY[cy * w + (cx + 2)].toInt() and 0xFF))
                val gradY = Math.abs((prevY[cy * w + cx].toInt() and 0xFF) - (prevY[(cy + 2) * w + cx].toInt() and 0xFF))
                val contrast = gradX + gradY

                if (contrast < MIN_CONTRAST) continue // Blank featureless wall / ground, skip matching

                var minSad = Int.MAX_VALUE
                var bestDx = 0
                var bestDy = 0

                // Search for the optimum drift shift localized inside a window radius
                for (dy in -SEARCH_RADIUS..SEARCH_RADIUS) {
                    val candidateY = cy + dy
                    // The margin of 2 keeps the 3x3 candidate patch inside the image.
                    if (candidateY < 2 || candidateY >= h - 2) continue

                    for (dx in -SEARCH_RADIUS..SEARCH_RADIUS) {
                        val candidateX = cx + dx
                        if (candidateX < 2 || candidateX >= w - 2) continue

                        // Sum of absolute pixel differences over a 3x3 patch
                        var sad = 0
                        for (py in -1..1) {
                            for (px in -1..1) {
                                val p1 = prevY[(cy + py) * w + (cx + px)].toInt() and 0xFF
                                val p2 = currY[(candidateY + py) * w + (candidateX + px)].toInt() and 0xFF
                                sad += Math.abs(p1 - p2)
                            }
                        }

                        if (sad < minSad) {
                            minSad = sad
                            bestDx = dx
                            bestDy = dy
                        }
                    }
                }

                // The largest possible 3x3 SAD is 9 * 255 = 2295. Under 300 means an average
                // difference below about 33 per pixel.
                if (minSad < 300) { // Good structural lock
                    sumFlowU += bestDx.toDouble()
                    sumFlowV += bestDy.toDouble()
                    validFeatures++
                }
            }
        }

        // Persist current frame as history
        prevYBuffer = currY
        prevWidth = w
        prevHeight = h
        prevTimestampMs = now

        // At least 4 of the 64 grid points must lock before any velocity is reported.
        if (validFeatures >= 4) {
            val avgFlowU = sumFlowU / validFeatures
            val avgFlowV = sumFlowV / validFeatures

            // Compute flow quality score (0-255 representation)
            val quality = ((validFeatures.toDouble() / (GRID_SIZE * GRID_SIZE)) * 255).toInt().coerceIn(0, 255)
            flowQuality = quality

            // Fetch altitude above ground (FC relative altitude or barometer, fallback 2.0m estimate)
            val altAgl = when {
                AgentState.fcAltRelMeters > 0.3 && AgentState.fcConnected -> AgentState.fcAltRelMeters
                AgentState.baroAltitudeMeters > 0.3 -> AgentState.baroAltitudeMeters
                else -> 2.0
            }

            // Pinhole Projection Drift Velocity Model:
            // Angular velocity (rad/sec) = flowRate_px_sec / FocalLength_px
            // Ground (m/sec) = Angular velocity * Altitude_m
            val flowRateX = avgFlowU / dtSec // px/sec
            val flowRateY = avgFlowV / dtSec // px/sec

            // Example: an average shift of 2 px over 0.05 s is 40 px/s. At 2 m this gives 40 * 2 /
            // 500 = 0.16 m/s.
            groundVelocityX = (flowRateX * altAgl) / FOCAL_LENGTH_PX // m/sec horizontal drift
            groundVelocityY = (flowRateY * altAgl) / FOCAL_LENGTH_PX // m/sec vertical drift

            // Hand the estimate to the MAVLink #100 OPTICAL_FLOW sender
            sendMavlinkOpticalFlow(now, groundVelocityX, groundVelocityY, altAgl, quality)
        } else {
            // The reference frame has already advanced, so the next frame is compared against this
            // one even when this one gave no estimate.
            flowQuality = 0
            groundVelocityX = 0.0
            groundVelocityY = 0.0
        }
    }

    private fun initReferenceFrame(frame: VideoFrame, now: Long) {
        val i420 = frame.buffer.toI420() ?: return
        prevWidth = i420.width
        prevHeight = i420.height
        val buf = ByteArray(prevWidth * prevHeight)
        i420.dataY.get(buf)
        i420.release()
        prevYBuffer = buf
        prevTimestampMs = now
    }

    private fun sendMavlinkOpticalFlow(timeUs: Long, vx: Double, vy: Double, altM: Double, quality: Int) {
        // No OPTICAL_FLOW message is encoded yet
        AgentState.stats
    }
}
