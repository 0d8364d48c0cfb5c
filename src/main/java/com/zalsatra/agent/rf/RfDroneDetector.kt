/*
 * Passively watches Wi-Fi scan results for access points whose BSSID prefix or SSID matches a
 * known unmanned-aircraft signature, and keeps a per-BSSID table of matches. start() registers a
 * broadcast receiver and launches a coroutine that keeps requesting scans. Each scan-results
 * broadcast runs processScanResults, which updates the smoothed signal, trend and distance for
 * each match, drops stale entries, and publishes getReport() into AgentState. stop() cancels the
 * loop, unregisters the receiver and resets both the table and the AgentState fields to the clear
 * state.
 */
package com.zalsatra.agent.rf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.rf.model.DetectedDroneTarget
import com.zalsatra.agent.rf.model.DroneDetectionReport
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * RfDroneDetector: Pasif Wi-Fi RF Drone Tespiti
 * Android Wi-Fi tarama sonuçlarını izler ve bilinen drone imzalarını eşleştirir.
 * Kök erişimi varsa ek olarak sistem komutuyla tarama tetikler.
 */
class RfDroneDetector(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * Null when the service is unavailable; start() then does nothing, and triggerScan and
     * processScanResults return early.
     */
    private val wifiManager: WifiManager? = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    
    // Geçmiş sinyal yumuşatma kayıtları
    private val detectedDrones = ConcurrentHashMap<String, DetectedDroneTarget>()
    /**
     * Holds the scan loop so stop() can cancel it. It is reassigned on each successful start().
     */
    private var scanJob: Job? = null

    /**
     * Volatile because the scan loop on Dispatchers.Default reads it while start() and stop()
     * write it from the caller's thread.
     */
    @Volatile
    var isRunning: Boolean = false
        private set

    companion object {
        /**
         * Delay between scan requests when not rooted; rooted devices use 1.5 s instead.
         */
        private const val SCAN_INTERVAL_MS = 2_500L

        // OUI (İlk 3 Octet) UAS Vendor Sicilli
        private val UAV_OUI_MAP = mapOf(
            "60:60:1F" to "DJI Innovations",
            "60:C5:A8" to "DJI Innovations",
            "34:D2:62" to "DJI Innovations",
            "48:1C:B9" to "DJI Innovations",
            "08:EA:44" to "DJI Innovations",
            "E4:70:B8" to "DJI Innovations",
            "AC:83:F3" to "DJI Innovations",
            "90:03:B7" to "Parrot SA",
            "00:12:1C" to "Parrot SA",
            "00:26:7E" to "Parrot SA",
            "90:3A:E6" to "Parrot SA",
            "5C:A6:E6" to "Autel Robotics",
            "30:74:96" to "Autel Robotics",
            "84:F7:03" to "Skydio",
            "20:F8:5E" to "Yuneec International",
            "E0:B9:4D" to "Yuneec International",
            "00:1A:11" to "Google Wing",
            "FC:F5:C4" to "ExpressLRS Telemetry (ESP8266/32)",
            "24:62:AB" to "ExpressLRS Telemetry (Espressif)",
            "30:AE:A4" to "ExpressLRS Telemetry (Espressif)",
            "84:0D:8E" to "ExpressLRS Telemetry (Espressif)"
        )
    }

    /**
     * Only the scan-results action does work here. The filter registered in start() already limits
     * deliveries to that action.
     */
    private val wifiScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                processScanResults()
            }
        }
    }

    /**
     * Repeated calls while running are ignored. If receiver registration throws, the error is only
     * logged and the loop still starts, so scans are requested but results may never be processed.
     */
    fun start() {
        if (isRunning || wifiManager == null) return
        isRunning = true

        // Tarama bitti sinyalini dinlerken, periyodik olarak yeni tarama başlatıyoruz
        try {
            val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            context.registerReceiver(wifiScanReceiver, filter)
        } catch (e: Exception) {
            LogStore.warn("rf-drone", "Failed to register wifi receiver: ${e.message}")
        }

        // The loop exits when the scope is cancelled, when stop() clears isRunning, or when
        // scanJob is cancelled. The rooted check is read on every pass, so the interval can change
        // while the loop is running.
        scanJob = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                triggerScan()
                // Kök modu varsa tarama sıklığını artır
                val interval = if (AgentState.isRooted) 1_500L else SCAN_INTERVAL_MS
                delay(interval)
            }
        }

        LogStore.info("rf-drone", "RfDroneDetector started (Passive Wi-Fi RF Drone Fingerprinting Active)")
    }

    /**
     * Unregistering is wrapped in runCatching because the receiver may never have been registered,
     * for example if start() failed or was never called.
     */
    fun stop() {
        isRunning = false
        scanJob?.cancel()
        runCatching {
            context.unregisterReceiver(wifiScanReceiver)
        }
        // Resets AgentState to the same values that getReport() returns for an empty table, so
        // readers see no difference after a stop.
        detectedDrones.clear()
        AgentState.rfDetectedDroneCount = 0
        AgentState.rfNearestDroneSummary = "No hostile RF signatures"
        AgentState.rfThreatLevel = "CLEAR"
        LogStore.info("rf-drone", "RfDroneDetector stopped")
    }

    /**
     * Güncel hedeflerden tespit raporunu derler.
     */
    fun getReport(): DroneDetectionReport {
        // Takes a snapshot so the report stays consistent while scans update the concurrent map.
        val targetsList = detectedDrones.values.toList()
        if (targetsList.isEmpty()) {
            return DroneDetectionReport(
                targets = emptyList(),
                threatLevel = "CLEAR",
                nearestTargetSummary = "No hostile RF signatures"
            )
        }

        // The nearest target is taken to be the one with the highest smoothed RSSI. A smoothed
        // value above -65 dBm raises the threat to CRITICAL: for example, -60 gives CRITICAL and
        // -70 gives ELEVATED.
        val nearest = targetsList.maxByOrNull { it.smoothedRssi }
        val threatLevel = if ((nearest?.smoothedRssi ?: -100.0) > -65.0) "CRITICAL" else "ELEVATED"

        // The summary shows the raw last RSSI, while the distance comes from the smoothed value.
        return DroneDetectionReport(
            targets = targetsList,
            threatLevel = threatLevel,
            nearestTargetSummary = if (nearest != null) {
                "${nearest.vendor} (${nearest.mac}) | RSSI ${nearest.rssi}dBm (~${String.format("%.0f", nearest.estimatedDistanceM)}m) | ${nearest.proximityTrend}"
            } else {
                "No hostile RF signatures"
            }
        )
    }

    private fun triggerScan() {
        // Any exception from the scan request is swallowed, so the loop keeps running. Results can
        // still arrive from scans started elsewhere.
        val wm = wifiManager ?: return
        try {
            // Güncel Android sürümlerinde startScan deprecated olsa da çağrılıyor;
            // rootlu yapılarda ayrıca sistem komutuyla tarama zorlanır.
            wm.startScan()
            // Root varsa taramayı komutla da tetikle
            if (AgentState.isRooted) {
                // Failures of the root command are ignored; the ordinary startScan request above
                // has already been made.
                runCatching {
                    // Its output is not read; it is awaited (at most 2 s) and destroyed, which frees
                    // its pipes.
                    Runtime.getRuntime().exec(arrayOf("su", "-c", "cmd wifi start-scan 2>&1")).apply { waitFor(2, TimeUnit.SECONDS); destroy() }
                }
            }
        } catch (e: Exception) {
            // Tarama kısıtlamaya takılırsa pasif okumaya yönel
        }
    }

    /**
     * Runs on the thread that delivers the broadcast. State is shared with getReport() only
     * through the concurrent map and AgentState.
     */
    private fun processScanResults() {
        val wm = wifiManager ?: return
        // A missing or failing result list becomes empty, but the expiry step and the AgentState
        // update below still run.
        val results = try { wm.scanResults ?: emptyList() } catch (e: Exception) { emptyList() }
        val now = System.currentTimeMillis()

        for (ap in results) {
            // Entries without a BSSID cannot be keyed and are skipped.
            val bssid = ap.BSSID ?: continue
            val ssid = ap.SSID ?: ""
            val rssi = ap.level

            // OUI Prefix (İlk 8 karakter)
            val cleanBssid = bssid.uppercase()
            // Eight characters cover the first three octets in colon form, such as "AA:BB:CC".
            val prefix = if (cleanBssid.length >= 8) cleanBssid.substring(0, 8) else ""
            var vendor = UAV_OUI_MAP[prefix]

            // SSID Desen Eşleşme (Over-ride pattern matching)
            if (vendor == null) {
                val upperSsid = ssid.uppercase()
                vendor = when {
                    upperSsid.startsWith("DJI-") || upperSsid.startsWith("SPARK-") || upperSsid.startsWith("MAVIC-") -> "DJI (SSID match)"
                    upperSsid.startsWith("PARROT-") || upperSsid.startsWith("ANAFI-") || upperSsid.startsWith("BEBOP-") -> "Parrot (SSID match)"
                    upperSsid.startsWith("AUTEL-") || upperSsid.startsWith("EVO-") -> "Autel (SSID match)"
                    upperSsid.startsWith("SKYDIO-") -> "Skydio (SSID match)"
                    upperSsid.contains("EXPRESSLRS") || upperSsid.contains("ELRS_") -> "ExpressLRS Link"
                    else -> null
                }
            }

            if (vendor != null) {
                // Keyed by the uppercased BSSID, so the same radio seen again updates its entry
                // rather than adding a new one.
                val existing = detectedDrones[cleanBssid]
                val prevSmoothed = existing?.smoothedRssi ?: rssi.toDouble()
                
                // Yumuşatılmış sinyal gücü (Stability constraint): Alpha = 0.3
                val alpha = 0.3
                // Exponential smoothing with weight 0.3 on the new reading. On first sighting
                // prevSmoothed equals rssi, so smoothed equals the raw value. Example: previous -70,
                // new -60 gives 0.3*-60 + 0.7*-70 = -67.
                val smoothed = alpha * rssi.toDouble() + (1.0 - alpha) * prevSmoothed

                // The change equals 0.3 times (raw minus previous smoothed), so APPROACHING needs
                // a raw reading more than about 6.7 dB above the previous smoothed value. A first
                // sighting has zero change and gets INITIAL_CONTACT.
                val trend = if (smoothed - prevSmoothed > 2.0) "APPROACHING" 
                            else if (prevSmoothed - smoothed > 2.0) "RECEDING" 
                            else if (existing != null) "STATIC" 
                            else "INITIAL_CONTACT"

                // RSSI'dan metreye yaklaşık dönüştürme (Path Loss modeli)
                // Tipik formül: d = 10 ^ ((A - RSSI) / (10 * n))
                // A: 1m uzaklıkta referans RSSI (~ -40dBm), n: serbest alan kaybı faktörü (2.0)
                val exp = (-40.0 - smoothed) / (10.0 * 2.0)
                // For example, smoothed -60 gives exp 1, which is 10 m. Readings of -40 dBm or
                // stronger clamp to 1 m, and -100 gives 1000, which clamps to 300 m.
                val distM = Math.pow(10.0, exp).coerceIn(1.0, 300.0)

                val target = DetectedDroneTarget(
                    mac = cleanBssid,
                    vendor = vendor,
                    ssid = ssid,
                    rssi = rssi,
                    smoothedRssi = smoothed,
                    estimatedDistanceM = distM,
                    proximityTrend = trend,
                    lastSeenMs = now
                )
                // Replaces the whole entry, which refreshes lastSeenMs and so keeps the target
                // from expiring.
                detectedDrones[cleanBssid] = target

                // Logged only on first sighting. A target that expires and returns is logged
                // again.
                if (existing == null) {
                    LogStore.warn("rf-drone", "🚨 HOSTILE RF SIGNATURE DETECTED: $vendor [$cleanBssid] RSSI: ${rssi}dBm (SSID: '$ssid')")
                }
            }
        }

        // 15 saniyedir görülmeyen drone hedeflerini düşür
        val expirationThreshold = now - 15_000L
        // Expiry runs only when scan results arrive, so targets stay in the table until the next
        // broadcast, however old they are.
        detectedDrones.entries.removeIf { it.value.lastSeenMs < expirationThreshold }

        // Global AgentState'i güncelle
        val report = getReport()
        // Published after expiry, so the counts match the pruned table.
        AgentState.rfDetectedDroneCount = report.targets.size
        AgentState.rfNearestDroneSummary = report.nearestTargetSummary
        AgentState.rfThreatLevel = report.threatLevel
    }
}
