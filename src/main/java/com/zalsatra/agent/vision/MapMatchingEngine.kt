package com.zalsatra.agent.vision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.video.VideoPipeline
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * MapMatchingEngine: Terrain Relative Navigation (TRN) Sensor Fusion.
 * Implements Normalized Cross-Correlation (NCC) matching between camera frames and
 * map tiles stored locally at {ext}/maps/tiles/{z}/{x}/{y}.png
 * Propagates the position from IMU pitch/roll while GPS is denied.
 */
class MapMatchingEngine(private val context: Context) : VideoSink {

    companion object {
        private const val TILE_SIZE = 256
        private const val MATCH_INTERVAL_MS = 1000L
        private const val DEFAULT_ZOOM = 16
        
        private const val METERS_PER_PIXEL_Z16 = 2.387 // approx at equator
    }

    /**
     * A single worker plus the isProcessingFrame flag keeps at most one match running at a time.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "zalsatra-mapmatch")
    }
    private val isRunning = AtomicBoolean(false)
    private val isProcessingFrame = AtomicBoolean(false)
    private var lastMatchMs: Long = 0
    private var lastFrameMs: Long = 0

    private var pipeline: VideoPipeline? = null

    /**
     * Written from both the frame thread and the worker, hence volatile.
     */
    @Volatile
    var estimatedLat: Double = 0.0; private set
    @Volatile
    var estimatedLon: Double = 0.0; private set
    @Volatile
    var matchConfidence: Double = 0.0; private set

    // Whether GPS is denied; enables dead reckoning and publishing of the TRN position
    val isGpsDenied: Boolean get() = AgentState.gpsDenied

    /**
     * Each access calls mkdirs, so the directory exists before any tile lookup.
     */
    val mapsDir: File get() = File(context.getExternalFilesDir(null), "maps/tiles").apply { mkdirs() }

    fun start(pipeline: VideoPipeline) {
        this.pipeline = pipeline
        isRunning.set(true)
        isProcessingFrame.set(false)
        pipeline.addSinkToPrimary(this)
        LogStore.info("mapmatch", "MapMatchingEngine started (TRN Sensor Fusion active)")
    }

    fun stop() {
        isRunning.set(false)
        isProcessingFrame.set(false)
        pipeline?.removeSinkFromPrimary(this)
        pipeline = null
        LogStore.info("mapmatch", "MapMatchingEngine stopped")
    }

    override fun onFrame(frame: VideoFrame) {
        val now = System.currentTimeMillis()
        if (!isRunning.get()) return

        // Dead Reckoning Propagation using IMU pitch/roll values
        if (lastMatchMs > 0 && isGpsDenied) {
            // dt is measured from the last match start, not the previous frame; propagation runs
            // only between 0.1 s and 1.5 s after it, and never before the first match.
            val dtSec = (now - lastMatchMs) / 1000.0
            if (dtSec > 0.1 && dtSec < 1.5) {
                // Integrate IMU pitch/roll (0.01 m/s per degree) over the time since the last frame
                val stepSec = (now - lastFrameMs) / 1000.0
                val deltaNorthM = AgentState.imuPitchDeg * 0.01 * stepSec
                val deltaEastM = AgentState.imuRollDeg * 0.01 * stepSec

                // Convert to Lat/Lon, under the lock the worker writes a new fix with
                synchronized(this) {
                    estimatedLat += deltaNorthM / 111132.954
                    estimatedLon += deltaEastM / (111412.84 * kotlin.math.cos(Math.toRadians(estimatedLat)))
                }
            }
        }
        lastFrameMs = now

        // lastMatchMs is set only after the flag is claimed, so a frame rejected while busy lets
        // the next frame retry.
        if (now - lastMatchMs < MATCH_INTERVAL_MS) return
        if (!isProcessingFrame.compareAndSet(false, true)) return
        lastMatchMs = now

        val i420 = try { frame.buffer.toI420() } catch (e: Throwable) { null }
        if (i420 == null) {
            // The flag must be cleared here, otherwise no later frame could start a match.
            isProcessingFrame.set(false)
            return
        }

        worker.execute {
            try {
                processMapMatch(i420)
            } catch (e: Exception) {
                // Ignore
            } finally {
                // The buffer is released and the flag cleared even when matching throws, such as
                // on an undersized tile.
                i420.release()
                isProcessingFrame.set(false)
            }
        }
    }

    private fun processMapMatch(i420: VideoFrame.I420Buffer) {
        // Find current target tile location based on predicted latitude and longitude
        // For simplicity: use drone lat/lon
        val lastLat = if (AgentState.droneLat != 0.0) AgentState.droneLat else estimatedLat
        val lastLon = if (AgentState.droneLon != 0.0) AgentState.droneLon else estimatedLon

        // Position (0, 0) is treated as unknown and skips matching.
        if (lastLat == 0.0 && lastLon == 0.0) return

        val tileX = lonToTileX(lastLon, DEFAULT_ZOOM)
        val tileY = latToTileY(lastLat, DEFAULT_ZOOM)

        // Load tile image file: {Ext}/maps/tiles/16/{tileX}/{tileY}.png
        val tileFile = File(mapsDir, "$DEFAULT_ZOOM/$tileX/$tileY.png")
        if (!tileFile.exists()) return // No local tile for this position

        val tileBmp = BitmapFactory.decodeFile(tileFile.absolutePath) ?: return
        
        // Let's compute the Normalized Cross Correlation (NCC) between camera Y and terrain map intensity
        val w = i420.width
        val h = i420.height
        val camY = ByteArray(w * h)
        i420.copyLumaTo(camY)

        // Drone altitude and heading passed to the matcher
        val currentAltM = if (AgentState.baroAltitudeMeters > 1.0) AgentState.baroAltitudeMeters else 30.0
        val headingDeg = AgentState.imuYawDeg

        val matchResult = computeNccMatch(camY, w, h, tileBmp, headingDeg, currentAltM)

        // The score must be strictly above 0.6; with no positive score the result keeps the tile
        // centre and score 0, so it is never applied.
        if (matchResult != null && matchResult.score > 0.6) {
            matchConfidence = matchResult.score
            
            // Convert pixel match coordinates to absolute lon/lat
            val pixelX = tileX * TILE_SIZE + matchResult.pixelX
            val pixelY = tileY * TILE_SIZE + matchResult.pixelY
            
            synchronized(this) {
                estimatedLon = pixelXToLon(pixelX, DEFAULT_ZOOM)
                estimatedLat = pixelYToLat(pixelY, DEFAULT_ZOOM)
            }

            // Publish the estimate to AgentState while GPS is denied
            if (isGpsDenied) {
                AgentState.droneLat = estimatedLat
                AgentState.droneLon = estimatedLon
                LogStore.info("mapmatch", "TRN Position Lock: $estimatedLat, $estimatedLon (score: ${String.format("%.2f", matchConfidence)})")
            }
        }
    }

    data class NccResult(val pixelX: Int, val pixelY: Int, val score: Double)

    /**
     * The score is zero-mean, so it lies between -1 and 1 and an unrelated frame scores near 0.
     * Offsets 0..192 in steps of 16 give 13 × 13 = 169 candidates, each sampled on a 16 × 16 grid.
     */
    private fun computeNccMatch(
        camY: ByteArray,
        camW: Int,
        camH: Int,
        tile: Bitmap,
        headingDeg: Double,
        altMeters: Double
    ): NccResult? {
        // Camera frame is sampled on a 64x64 grid to match the tile scale
        val sampleSize = 64

        var bestScore = 0.0
        var bestX = 128
        var bestY = 128

        // Search window inside tile bounding box 256x256 in increments of 16
        val searchSize = 256
        val step = 16
        
        for (ty in 0..(searchSize - sampleSize) step step) {
            for (tx in 0..(searchSize - sampleSize) step step) {
                // Compute NCC Score
                var sumProd = 0.0
                var sumCamSq = 0.0
                var sumTileSq = 0.0
                var sumCam = 0.0
                var sumTile = 0.0

                for (sy in 0 until sampleSize step 4) {
                    // The whole camera frame is squeezed into the 64-pixel window, e.g. camH 480
                    // and sy 60 give row 450.
                    val camIdxY = sy * camH / sampleSize
                    for (sx in 0 until sampleSize step 4) {
                        val camIdxX = sx * camW / sampleSize
                        val camIntensity = camY[camIdxY * camW + camIdxX].toInt() and 0xFF
                        // Tile reads reach at most 192 + 60 = 252, so the tile must be at least
                        // 253 pixels on each side.
                        val tilePixel = tile.getPixel(tx + sx, ty + sy)
                        // Only the low byte of the ARGB pixel, the blue channel, is used as
                        // intensity.
                        val tileIntensity = (tilePixel and 0xFF)

                        sumProd += (camIntensity * tileIntensity).toDouble()
                        sumCamSq += (camIntensity * camIntensity).toDouble()
                        sumTileSq += (tileIntensity * tileIntensity).toDouble()
                        sumCam += camIntensity
                        sumTile += tileIntensity
                    }
                }

                // 16 × 16 samples; the sums become covariance and variances about the means.
                val n = (sampleSize / 4) * (sampleSize / 4)
                sumProd -= sumCam * sumTile / n
                sumCamSq -= sumCam * sumCam / n
                sumTileSq -= sumTile * sumTile / n
                val ncc = if (sumCamSq > 0 && sumTileSq > 0) {
                    sumProd / kotlin.math.sqrt(sumCamSq * sumTileSq)
                } else {
                    0.0
                }

                if (ncc > bestScore) {
                    bestScore = ncc
                    bestX = tx + sampleSize / 2
                    bestY = ty + sampleSize / 2
                }
            }
        }

        return NccResult(bestX, bestY, bestScore)
    }

    /**
     * Helper to convert Lon to Tile X for Web Mercator
     */
    private fun lonToTileX(lon: Double, zoom: Int): Int {
        // At zoom 16 there are 65,536 tiles per axis; longitude 0 maps to tile 32,768.
        return ((lon + 180.0) / 360.0 * (1 shl zoom)).toInt()
    }

    /**
     * Helper to convert Lat to Tile Y for Web Mercator
     */
    private fun latToTileY(lat: Double, zoom: Int): Int {
        val latRad = Math.toRadians(lat)
        // Valid only within the Web Mercator latitude limit of about ±85.05°; beyond it the tile
        // index leaves 0..65,535.
        return ((1.0 - kotlin.math.ln(kotlin.math.tan(latRad) + 1.0 / kotlin.math.cos(latRad)) / Math.PI) / 2.0 * (1 shl zoom)).toInt()
    }

    private fun pixelXToLon(px: Int, zoom: Int): Double {
        // 256 × 65,536 = 16,777,216 pixels per axis, which fits in Int.
        return px.toDouble() / (TILE_SIZE * (1 shl zoom)) * 360.0 - 180.0
    }

    private fun pixelYToLat(py: Int, zoom: Int): Double {
        // Inverse of the Mercator projection in latToTileY, applied to global pixels.
        val n = Math.PI - 2.0 * Math.PI * py.toDouble() / (TILE_SIZE * (1 shl zoom))
        return Math.toDegrees(kotlin.math.atan(kotlin.math.sinh(n)))
    }
}
