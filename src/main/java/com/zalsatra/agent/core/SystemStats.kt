package com.zalsatra.agent.core

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.StatFs
import java.io.File

/**
 * Read-only system telemetry sampled on demand. Nothing here polls; callers
 * sample when they need a snapshot.
 *
 * CPU is an estimate from the /proc/self/stat utime+stime delta between samples
 * (process-level, clamped to 0..cores*100). Memory/Disk use Android's own
 * APIs. Temperature comes from the battery, read via the sticky
 * ACTION_BATTERY_CHANGED intent.
 */
class SystemStats(private val context: Context) {

    data class Snapshot(
        val cpuPercent: Double,           // process CPU, 0-100ish (can exceed on multi-core)
        val memoryPercent: Double,        // used/total
        val memoryUsedMb: Double,
        val memoryTotalMb: Double,
        val memoryAvailableMb: Double,
        val diskPercent: Double,          // used% of the app-private partition
        val diskUsedGb: Double,
        val diskTotalGb: Double,
        val temperature: Double?,         // battery temp in °C (null if unavailable)
        val batteryPercent: Int?,
        val cpuCores: Int,
    )

    /**
     * -1 marks "no baseline yet", so the first call only records ticks and returns the initial
     * 0.0.
     */
    private var lastCpuTicks = -1L
    private var lastCpuSampleMs = 0L
    @Volatile private var lastCpuPercent = 0.0

    fun sample(): Snapshot {
        // Memory
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // 2^20 bytes per MB, e.g. totalMem 4_294_967_296 gives 4096.0.
        val memTotal = mi.totalMem / 1_048_576.0
        val memAvail = mi.availMem / 1_048_576.0
        val memUsed = memTotal - memAvail

        // Disk (app-private partition)
        val stat = StatFs(context.filesDir.absolutePath)
        // 2^30 bytes per GB.
        val diskTotal = stat.totalBytes / 1_073_741_824.0
        // availableBytes counts only space usable by apps, so reserved blocks show up as used.
        val diskFree = stat.availableBytes / 1_073_741_824.0
        val diskUsed = diskTotal - diskFree

        return Snapshot(
            cpuPercent = sampleProcessCpu(),
            memoryPercent = if (memTotal > 0) memUsed / memTotal * 100.0 else 0.0,
            memoryUsedMb = memUsed,
            memoryTotalMb = memTotal,
            memoryAvailableMb = memAvail,
            diskPercent = if (diskTotal > 0) diskUsed / diskTotal * 100.0 else 0.0,
            diskUsedGb = diskUsed,
            diskTotalGb = diskTotal,
            temperature = batteryTemperature(),
            batteryPercent = batteryPercent(),
            cpuCores = Runtime.getRuntime().availableProcessors(),
        )
    }

    /** utime+stime from /proc/self/stat since the last sample, as a CPU%. */
    private fun sampleProcessCpu(): Double {
        try {
            // The command name sits in parentheses and may contain spaces or ')'. Cutting after
            // the last ')' keeps the split field positions fixed.
            val stat = File("/proc/self/stat").readText().substringAfterLast(')').trim()
            val fields = stat.split(Regex("\\s+"))
            // After ')': state, ppid, ... field indexes 11 (utime) and 12 (stime)
            val ticks = fields[11].toLong() + fields[12].toLong()
            val now = System.currentTimeMillis()
            // A first sample, a repeat in the same millisecond or a wall clock that moved back
            // keeps the previous percentage and avoids dividing by zero.
            if (lastCpuTicks >= 0 && now > lastCpuSampleMs) {
                val deltaTicks = ticks - lastCpuTicks
                val hz = 100.0 // assumed USER_HZ
                // Example: 150 ticks over 1000 ms gives 1.5 CPU-seconds per second, reported as
                // 150% (allowed on multi-core).
                val cpuSeconds = deltaTicks / hz
                val wallSeconds = (now - lastCpuSampleMs) / 1000.0
                // 100% per core, clamped to 0..cores*100
                lastCpuPercent = (cpuSeconds / wallSeconds * 100.0)
                    .coerceIn(0.0, Runtime.getRuntime().availableProcessors() * 100.0)
            }
            lastCpuTicks = ticks
            lastCpuSampleMs = now
            return lastCpuPercent
        } catch (_: Throwable) {
            // Any read or parse failure reports 0.0 and leaves the previous baseline in place.
            return 0.0
        }
    }

    /**
     * A null receiver returns the current sticky battery intent without registering anything. The
     * result is null if none has been broadcast.
     */
    private fun batteryIntent(): Intent? =
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    private fun batteryTemperature(): Double? {
        val intent = batteryIntent() ?: return null
        // Int.MIN_VALUE separates a missing extra from any real reading, including zero or below.
        val raw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        return if (raw == Int.MIN_VALUE) null else raw / 10.0 // tenths of a degree C
    }

    private fun batteryPercent(): Int? {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            ?: return null
        val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Values outside 0..100, such as an unsupported-property result, are reported as null.
        return if (pct in 0..100) pct else null
    }
}
