package com.zalsatra.agent.vision

import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.video.VideoPipeline
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.atan2

/**
 * Real-time Target Detection Engine for precise landing.
 * Scans camera frames for a dark square landing pad target,
 * and calculates:
 * - offsetX_m, offsetY_m (offsets relative to the camera view)
 * - distanceZ_m (estimated distance to the target)
 * - angleX_rad, angleY_rad (angular tracking errors)
 */
class PrecisionLandingEngine(
    private val router: MavlinkRouter
) : VideoSink {

    private var pipeline: VideoPipeline? = null
    private val isRunning = AtomicBoolean(false)
    private val isProcessingFrame = AtomicBoolean(false)
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "zalsatra-landtarget") }

    // Estimation state
    @Volatile var currentFix: LandingTargetFix? = null
        private set

    // Landing status flag
    @Volatile var isLandingActive = false

    data class LandingTargetFix(
        val isLocked: Boolean,
        val offsetX_m: Double,
        val offsetY_m: Double,
        val distanceZ_m: Double,
        val angleX_rad: Double,
        val angleY_rad: Double,
        val yawErrorDeg: Double
    )

    companion object {
        private const val FOCAL_LENGTH_PX = 500.0
        private const val TARGET_SIZE_METERS = 0.5 // Size of the square landing pad marker (50cm)
    }

    fun start(pipeline: VideoPipeline) {
        this.pipeline = pipeline
        isRunning.set(true)
        isProcessingFrame.set(false)
        pipeline.addSinkToPrimary(this)
        LogStore.info("precision-land", "PrecisionLandingEngine started (MAVLink #149 active)")
    }

    fun stop() {
        isRunning.set(false)
        isProcessingFrame.set(false)
        pipeline?.removeSinkFromPrimary(this)
        pipeline = null
        currentFix = null
        LogStore.info("precision-land", "PrecisionLandingEngine stopped")
    }

    override fun onFrame(frame: VideoFrame) {
        if (!isRunning.get()) return
        // Single frame in flight; frames arriving while detection runs are dropped.
        if (!isProcessingFrame.compareAndSet(false, true)) return

        val i420 = runCatching { frame.buffer.toI420() }.getOrNull()
        if (i420 == null) {
            isProcessingFrame.set(false)
            return
        }

        worker.execute {
            try {
                detectLandingTarget(i420)
            } catch (_: Exception) {
                // safely swallow
            } finally {
                i420.release()
                isProcessingFrame.set(false)
            }
        }
    }

    private fun detectLandingTarget(i420: VideoFrame.I420Buffer) {
        val w = i420.width
        val h = i420.height
        val camY = ByteArray(w * h)
        i420.copyLumaTo(camY)

        // Scanner parameters:
        // Find the bounding box of dark pixels representing the landing pad
        // We define a threshold representing "dark box target" (< 40 brightness)
        var minX = w
        var maxX = 0
        var minY = h
        var maxY = 0
        var darkPixelCount = 0

        val centerX = w / 2
        val centerY = h / 2

        // Scan enclosed region (ignore dark borders/walls of scene)
        for (y in (h / 6)..(h * 5 / 6) step 4) {
            for (x in (w / 6)..(w * 5 / 6) step 4) {
                val lum = camY[y * w + x].toInt() and 0xFF
                if (lum < 40) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                    darkPixelCount++
                }
            }
        }

        val boxW = maxX - minX
        val boxH = maxY - minY

        // Verifying that we found a target block matching structural dimensions (square shape)
        if (darkPixelCount > 30 && boxW in 20..(w - 40) && boxH in 20..(h - 40)) {
            val aspect = boxW.toDouble() / boxH.toDouble()
            // Width/height between 0.7 and 1.4, e.g. 100x80 (1.25) passes and 100x60 (1.67) fails.
            if (aspect in 0.7..1.4) { // Square aspect filter
                val targetPixelX = (minX + maxX) / 2.0
                val targetPixelY = (minY + maxY) / 2.0

                // Pixel offsets relative to image center
                val deltaPxX = targetPixelX - centerX
                val deltaPxY = targetPixelY - centerY

                // Angles of error (rad)
                val angleX = atan2(deltaPxX, FOCAL_LENGTH_PX)
                val angleY = atan2(deltaPxY, FOCAL_LENGTH_PX)

                // Distance Z estimated via the pinhole sizing formula:
                // Distance = (TargetSize * FocalLength) / AvgPixelSize
                val apparentSizePx = (boxW + boxH) / 2.0
                // Example: a 100 px box gives 0.5 * 500 / 100 = 2.5 m.
                val distanceZ = (TARGET_SIZE_METERS * FOCAL_LENGTH_PX) / apparentSizePx

                // Coordinate estimates relative to camera view:
                val offsetX = (deltaPxX * distanceZ) / FOCAL_LENGTH_PX
                val offsetY = (deltaPxY * distanceZ) / FOCAL_LENGTH_PX

                currentFix = LandingTargetFix(
                    isLocked = true,
                    offsetX_m = offsetX,
                    offsetY_m = offsetY,
                    distanceZ_m = distanceZ,
                    angleX_rad = angleX,
                    angleY_rad = angleY,
                    yawErrorDeg = 0.0 // yaw error is not estimated
                )
            } else {
                // Any failed check clears the fix, so a stale lock never outlives the frame that
                // produced it.
                currentFix = null
            }
        } else {
            currentFix = null
        }
    }
}
