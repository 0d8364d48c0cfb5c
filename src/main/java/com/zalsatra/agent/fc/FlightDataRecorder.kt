package com.zalsatra.agent.fc

import android.content.Context
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.video.LocalVideoRecorder
import com.zalsatra.agent.video.VideoPipeline
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Automated Black-Box Flight Recorder.
 * Captures the flight-controller MAVLink stream, starts synchronized video recording, and logs INS sensor samples.
 */
class FlightDataRecorder(
    private val context: Context,
    private val scope: CoroutineScope,
    private val router: MavlinkRouter,
    private val videoRecorder: LocalVideoRecorder? = null,
    private val videoPipeline: VideoPipeline? = null
) {
    private var currentSessionDir: File? = null
    private var tlogOutputStream: BufferedOutputStream? = null
    private var csvOutputStream: BufferedOutputStream? = null
    private var eventsOutputStream: BufferedOutputStream? = null
    
    private var sessionStartTimeMs: Long = 0L
    /** Highest relative altitude sampled in this session, for the manifest. */
    @Volatile private var maxAltRelM = 0.0
    
    @Volatile
    var isRecording: Boolean = false
        private set

    private var loggerJob: Job? = null
    private var autoArmWatchJob: Job? = null

    // Packet sink hooked directly to MavlinkRouter to capture raw bytes
    private val mavlinkSink: suspend (ByteArray) -> Unit = { packet ->
        if (isRecording) {
            writeTlogPacket(packet)
        }
    }

    init {
        router.addSink(mavlinkSink)
        startAutoArmWatcher()
    }

    private fun getLogsDir(): File {
        val base = File(context.getExternalFilesDir(null), "flight_records")
        base.mkdirs()
        return base
    }

    /**
     * Watches FC telemetry (groundspeed and relative altitude)
     * to auto-start recording when the aircraft is airborne, and auto-stop on landing.
     */
    private fun startAutoArmWatcher() {
        autoArmWatchJob = scope.launch(Dispatchers.Default) {
            var wasAirborne = false
            while (isActive) {
                // Counts as airborne only while the FC is connected and relative altitude exceeds
                // 0.5 m or groundspeed exceeds 1.0, so losing the FC link reads as landed.
                val airborne = AgentState.fcConnected && (AgentState.fcAltRelMeters > 0.5 || AgentState.fcGroundSpeed > 1.0)
                // Starts only on a ground-to-air transition, so a manual stop mid-flight is not
                // undone until the aircraft lands and takes off again.
                if (airborne && !wasAirborne && !isRecording) {
                    startSession("Auto-Flight Triggered")
                } else if (!airborne && wasAirborne && isRecording) {
                    // Graceful stop: hold session open for 10 seconds before stopping
                    delay(10000)
                    // Verify again if still landed
                    val stillAirborne = AgentState.fcConnected && (AgentState.fcAltRelMeters > 0.5 || AgentState.fcGroundSpeed > 1.0)
                    // The expression above is the airborne test, so the session stops only if the
                    // aircraft is still not airborne after the 10 s hold. The hold also pauses
                    // this loop, so nothing else is checked meanwhile.
                    if (!stillAirborne && isRecording) {
                        stopSession("Flight Complete")
                    }
                }
                // Uses the sample taken before any landing hold, not the re-check.
                wasAirborne = airborne
                delay(1000)
            }
        }
    }

    /**
     * Start a new active recording directory and open output streams.
     */
    @Synchronized
    fun startSession(triggerReason: String = "Manual Start"): File {
        // Repeated starts return the running session's directory instead of opening a second one.
        if (isRecording && currentSessionDir != null) return currentSessionDir!!

        // Runs before the new directory exists, so the purge can never delete the session being
        // started.
        enforceStorageQuota()

        // Locale.US keeps the stamp in ASCII digits, so directory names sort in time order.
        val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        val sessionTs = formatter.format(Date())
        val sessionDir = File(getLogsDir(), "flight_${sessionTs}")
        sessionDir.mkdirs()

        currentSessionDir = sessionDir
        sessionStartTimeMs = System.currentTimeMillis()
        maxAltRelM = AgentState.fcAltRelMeters

        try {
            // Streams open in append mode. Two starts within the same second share one directory
            // and append, and the CSV header is written again.
            tlogOutputStream = BufferedOutputStream(FileOutputStream(File(sessionDir, "flight.tlog"), true))
            csvOutputStream = BufferedOutputStream(FileOutputStream(File(sessionDir, "high_rate_ins.csv"), true))
            eventsOutputStream = BufferedOutputStream(FileOutputStream(File(sessionDir, "events.jsonl"), true))

            // Write CSV Header
            val header = "timestamp_ms,video_file,video_frame_id,fc_lat,fc_lon,fc_alt_rel,fc_ground_speed,fc_climb_rate," +
                    "fc_imu_roll,fc_imu_pitch,fc_imu_yaw,phone_imu_yaw,phone_imu_pitch,phone_imu_roll," +
                    "phone_baro_alt,phone_gps_lat,phone_gps_lon,active_tier,spoof_detected,drift_radius_m\n"
            csvOutputStream?.write(header.toByteArray())
            csvOutputStream?.flush()

            // Start video recording if both recorder and pipeline are bound
            videoRecorder?.let { recorder ->
                videoPipeline?.let { pipeline ->
                    recorder.start(pipeline, sessionDir)
                }
            }

            // Log Session Event
            logEvent("SESSION_START", mapOf(
                "reason" to triggerReason,
                "device_id" to AgentIdentity.deviceId
            ))

            // Set only after the streams are open, so the sink and the sampler never write before
            // they exist. It must be true before the sampler starts, because its loop exits as
            // soon as this is false.
            isRecording = true
            startCsvSamplerLoop()

            LogStore.info("blackbox", "Black-Box Flight Recorder started: flight_$sessionTs ($triggerReason)")
        } catch (e: Exception) {
            // On failure isRecording stays false, but the caller still receives the directory. The
            // streams already opened are closed, since stopSession will not run for this session.
            listOf(tlogOutputStream, csvOutputStream, eventsOutputStream).forEach { runCatching { it?.close() } }
            LogStore.warn("blackbox", "Failed to start flight data recorder: ${e.message}")
        }

        return sessionDir
    }

    /**
     * Stops the active logging streams and video recording, and creates the metadata.json manifest.
     */
    @Synchronized
    fun stopSession(reason: String = "Manual Stop") {
        if (!isRecording) return
        // Cleared first so the MAVLink sink stops writing before the streams close.
        isRecording = false

        // Cancellation is not awaited. A CSV write racing the close below fails inside runCatching
        // and is dropped.
        loggerJob?.cancel()
        videoRecorder?.stop()

        // Log End event
        logEvent("SESSION_STOP", mapOf(
            "reason" to reason,
            "duration_sec" to (System.currentTimeMillis() - sessionStartTimeMs) / 1000
        ))

        // Flush and close streams
        runCatching { csvOutputStream?.flush(); csvOutputStream?.close() }
        // Stop is the only flush point for the tlog, and for CSV rows written after the header.
        runCatching { tlogOutputStream?.flush(); tlogOutputStream?.close() }
        runCatching { eventsOutputStream?.flush(); eventsOutputStream?.close() }

        // Generate and write manifest json
        writeMetadataJson()

        LogStore.info("blackbox", "Black-Box Flight Recorder stopped. Session: ${currentSessionDir?.name}")
        // Must stay after writeMetadataJson, which returns early when this is null.
        currentSessionDir = null
    }

    private fun startCsvSamplerLoop() {
        loggerJob = scope.launch(Dispatchers.IO) {
            while (isActive && isRecording) {
                runCatching {
                    val ts = System.currentTimeMillis()
                    maxAltRelM = maxOf(maxAltRelM, AgentState.fcAltRelMeters)
                    
                    // Query current synchronized video file info
                    val vidFile = videoRecorder?.currentVideoFileName ?: "NONE"
                    val vidFrame = videoRecorder?.currentFrameId ?: -1L

                    val line = "$ts," +
                            "$vidFile,$vidFrame," +
                            "${AgentState.fcLat},${AgentState.fcLon},${AgentState.fcAltRelMeters},${AgentState.fcGroundSpeed},${AgentState.fcClimbRate}," +
                            "${AgentState.fcImuRollDeg},${AgentState.fcImuPitchDeg},${AgentState.fcImuYawDeg}," +
                            "${AgentState.phoneImuYawDeg},${AgentState.phoneImuPitchDeg},${AgentState.phoneImuRollDeg}," +
                            "${AgentState.phoneBaroAltitudeMeters},${AgentState.phoneLat},${AgentState.phoneLon}," +
                            "${AgentState.activeNavTier},${AgentState.gpsSpoofDetected},${AgentState.dualInsDriftRadiusM}\n"
                    
                    // Buffered and not flushed per row, so rows still in the buffer are lost if
                    // the process dies before stop.
                    csvOutputStream?.write(line.toByteArray())
                }
                // The 20 ms wait is added to the time spent building each row, so 50 Hz is an
                // upper bound.
                delay(20) // ~50Hz (20ms interval)
            }
        }
    }

    private fun writeTlogPacket(packet: ByteArray) {
        runCatching {
            // Standard TLOG Format: 8-byte big-endian timestamp (microseconds) + raw MAVLink packet
            val tsMicro = System.currentTimeMillis() * 1000L
            val tsBuffer = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(tsMicro).array()
            // Same monitor as startSession/stopSession, so each timestamp stays next to its packet
            // and never interleaves with a close.
            synchronized(this) {
                tlogOutputStream?.write(tsBuffer)
                tlogOutputStream?.write(packet)
            }
        }
    }

    /**
     * Can be called externally or internally to log important flight events to events.jsonl.
     */
    fun logEvent(eventType: String, data: Map<String, Any>) {
        runCatching {
            val eventObj = JSONObject()
            eventObj.put("timestamp", System.currentTimeMillis())
            eventObj.put("event", eventType)
            val dataObj = JSONObject()
            data.forEach { (k, v) -> dataObj.put(k, v) }
            eventObj.put("data", dataObj)

            val lineStr = eventObj.toString() + "\n"
            synchronized(this) {
                eventsOutputStream?.write(lineStr.toByteArray())
                // Flushed on every event so events.jsonl survives a crash, unlike the other two
                // files.
                eventsOutputStream?.flush()
            }
        }
    }

    private fun writeMetadataJson() {
        val sessionDir = currentSessionDir ?: return
        runCatching {
            val metadata = JSONObject()
            metadata.put("session_id", sessionDir.name)
            metadata.put("device_id", AgentIdentity.deviceId)
            metadata.put("start_timestamp_ms", sessionStartTimeMs)
            metadata.put("end_timestamp_ms", System.currentTimeMillis())
            // Whole seconds, truncated: 125900 ms gives 125.
            metadata.put("duration_sec", (System.currentTimeMillis() - sessionStartTimeMs) / 1000)
            // The peak of the altitudes sampled with the CSV rows, not the altitude after landing.
            metadata.put("max_alt_rel_m", maxAltRelM)
            metadata.put("battery_remaining_pct", AgentState.fcBatteryRemaining)
            metadata.put("battery_voltage_v", AgentState.fcBatteryVoltage)
            metadata.put("active_nav_tier", AgentState.activeNavTier)
            metadata.put("tlog_file", "flight.tlog")
            metadata.put("csv_dataset", "high_rate_ins.csv")
            metadata.put("events_log", "events.jsonl")

            val manifestFile = File(sessionDir, "metadata.json")
            manifestFile.writeText(metadata.toString(2))
        }.onFailure {
            LogStore.warn("blackbox", "Failed to write metadata.json: ${it.message}")
        }
    }

    /**
     * Scans the flight_records directory for past flight sessions.
     */
    fun listSessions(): List<File> {
        // Newest first, because the yyyyMMdd_HHmmss stamp sorts lexically in time order.
        return getLogsDir().listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("flight_") }
            ?.sortedByDescending { it.name }
            ?: emptyList()
    }

    /**
     * Prevents the device disk from running out of space in the field.
     * Purges the oldest sessions while less than 500 MB is free.
     */
    private fun enforceStorageQuota() {
        runCatching {
            val storageFree = getLogsDir().usableSpace
            // 500 × 1024 × 1024 = 524,288,000 bytes.
            val minimumThreshold = 500 * 1024 * 1024L // Keep at least 500 MB free space
            if (storageFree < minimumThreshold) {
                LogStore.warn("blackbox", "Low storage (${storageFree / 1048576} MB free). Purging oldest flight records...")
                val sessions = getLogsDir().listFiles()
                    ?.filter { it.isDirectory && it.name.startsWith("flight_") }
                    ?.sortedBy { it.lastModified() }
                if (sessions != null) {
                    for (session in sessions) {
                        // Free space is re-checked before each deletion. If every session is
                        // removed and space is still low, the new session starts anyway.
                        if (getLogsDir().usableSpace >= minimumThreshold) break
                        LogStore.info("blackbox", "Deleting old session: ${session.name}")
                        session.deleteRecursively()
                    }
                }
            }
        }.onFailure {
            LogStore.warn("blackbox", "Storage quota check failed: ${it.message}")
        }
    }
}
