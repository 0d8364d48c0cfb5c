package com.zalsatra.agent.rf

import android.content.Context
import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.rf.model.CellularReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CellularRfAnalyzer(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * Null without a telephony service, and then start() does nothing.
     */
    private val telephonyManager: TelephonyManager? = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    
    @Volatile var isRunning = false
        private set
    private var monitorJob: Job? = null

    // Deterministic baseline signal parameters tracker for Jamming/BTS anomalies
    private var previousSinr = 15.0
    private var consecutiveLowSinrTicks = 0

    @Volatile private var latestRsrp = -140
    @Volatile private var latestSinr = 0.0
    @Volatile private var latestBand = "Unknown"
    @Volatile private var latestCellId = 0
    @Volatile private var latestJamming = false
    @Volatile private var latestRogueBts = false

    fun start() {
        if (isRunning || telephonyManager == null) return
        isRunning = true
        monitorJob = scope.launch(Dispatchers.Default) {
            // Also exits once stop() clears isRunning, even if cancellation has not reached delay
            // yet.
            while (isActive && isRunning) {
                pollCellularEnvironment()
                // 2000 ms gives about 30 polls per minute.
                delay(2000L) // polling interval
            }
        }
        LogStore.info("cell-rf", "CellularRfAnalyzer started (4G/5G Physical RF & Jamming Defense Active)")
    }

    /** Synchronized with the poll, so a poll in flight never writes its values after the reset below. */
    @Synchronized
    fun stop() {
        isRunning = false
        monitorJob?.cancel()
        // Restores the construction defaults; previousSinr and consecutiveLowSinrTicks carry over
        // to the next start.
        latestBand = "Unknown"
        latestRsrp = -140
        latestSinr = 0.0
        latestJamming = false
        latestRogueBts = false
        latestCellId = 0
        AgentState.cellServingInfo = "Standby"
        AgentState.cellRsrp = 0
        AgentState.cellSinr = 0.0
        AgentState.cellJammingDetected = false
        AgentState.cellRogueBtsDetected = false
        AgentState.cellBand = ""
        LogStore.info("cell-rf", "CellularRfAnalyzer stopped")
    }

    fun getReport(): CellularReport {
        // Jamming and rogue BTS outrank signal quality, e.g. -90 dBm gives GOOD, and -140, the
        // reset value, gives "No Cellular Lock".
        val summary = if (!isRunning) {
            "Cellular Sensor Standby"
        } else if (latestJamming) {
            // Formats with the default locale, so the decimal separator may be a comma.
            val sinrStr = String.format("%.1f", latestSinr)
            "🚨 CELLULAR RF JAMMING ACTIVE ($latestBand | RSRP ${latestRsrp}dBm | SINR ${sinrStr}dB)"
        } else if (latestRogueBts) {
            "⚠️ ROGUE BTS ANOMALY (Unusual TAC/Null CID @ ${latestRsrp}dBm)"
        } else if (latestRsrp > -85) {
            val sinrStr = String.format("%.1f", latestSinr)
            "📶 EXCELLENT ($latestBand | RSRP ${latestRsrp}dBm | SINR ${sinrStr}dB)"
        } else if (latestRsrp > -105) {
            val sinrStr = String.format("%.1f", latestSinr)
            "📶 GOOD ($latestBand | RSRP ${latestRsrp}dBm | SINR ${sinrStr}dB)"
        } else if (latestRsrp > -140) {
            val sinrStr = String.format("%.1f", latestSinr)
            "📶 MARGINAL ($latestBand | RSRP ${latestRsrp}dBm | SINR ${sinrStr}dB)"
        } else {
            "No Cellular Lock"
        }
        
        return CellularReport(
            servingBand = latestBand,
            rsrpDbm = latestRsrp,
            sinrDb = latestSinr,
            isJammingActive = latestJamming,
            isRogueBtsAnomaly = latestRogueBts,
            summary = summary
        )
    }

    @Synchronized
    private fun pollCellularEnvironment() {
        val tm = telephonyManager ?: return
        if (!isRunning) return
        try {
            val cellInfoList = tm.allCellInfo
            // Resets band and signal only; jamming, rogue BTS and cell id keep their last values.
            if (cellInfoList.isNullOrEmpty()) {
                latestBand = "Unknown"
                latestRsrp = -140
                latestSinr = 0.0
                AgentState.cellServingInfo = "No Cellular Carrier Lock"
                return
            }

            // With no registered cell, the latest fields and AgentState keep the previous poll's
            // values.
            val registeredCell = cellInfoList.firstOrNull { it.isRegistered } ?: return
            processRegisteredCell(registeredCell)
        } catch (e: SecurityException) {
            // Shown in AgentState instead of stopping the loop; other exceptions are dropped so
            // polling continues.
            AgentState.cellServingInfo = "Permission Required (READ_PHONE_STATE)"
        } catch (e: Exception) {}
    }

    private fun processRegisteredCell(cell: CellInfo) {
        var activeRsrp = -140
        var activeSinr = 0.0
        var cellDetectedBand = "Unknown"
        var cellIdValue = 0
        // -1 until a TAC is read, so an unread one is not taken for the reserved TAC 0.
        var tacValue = -1

        if (cell is CellInfoLte) {
            val identity = cell.cellIdentity
            val signal = cell.cellSignalStrength
            // CellInfo.UNAVAILABLE (Int.MAX_VALUE) is no reading, so the defaults above stay.
            activeRsrp = signal.rsrp.takeIf { it != CellInfo.UNAVAILABLE } ?: activeRsrp
            activeSinr = signal.rssnr.takeIf { it != CellInfo.UNAVAILABLE }?.toDouble() ?: activeSinr
            cellIdValue = identity.ci
            tacValue = identity.tac

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bands = identity.bands
                // Reported bands need API 30; an empty list falls back to the EARFCN estimate,
                // e.g. EARFCN 1300 gives "B3 (1800MHz)".
                cellDetectedBand = if (bands.isNotEmpty()) "B" + bands.joinToString(",") else estimateLteBand(identity.earfcn)
            } else {
                cellDetectedBand = estimateLteBand(identity.earfcn)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell is CellInfoNr) {
            val identity = cell.cellIdentity as? CellIdentityNr
            val signal = cell.cellSignalStrength as? CellSignalStrengthNr
            if (signal != null) {
                activeRsrp = signal.ssRsrp.takeIf { it != CellInfo.UNAVAILABLE } ?: activeRsrp
                activeSinr = signal.ssSinr.takeIf { it != CellInfo.UNAVAILABLE }?.toDouble() ?: activeSinr
            }
            if (identity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 29 an NR cell keeps band "Unknown" and no TAC, and NR cells never set a
                // cell id.
                cellDetectedBand = "n" + identity.bands.joinToString(",")
                tacValue = identity.tac
            }
        }

        latestRsrp = activeRsrp
        latestSinr = activeSinr
        latestBand = cellDetectedBand
        latestCellId = cellIdValue

        // Active Jamming Deterministic Algorithm:
        // Detects abrupt drops in Signal-to-Interference-plus-Noise Ratio (SINR)
        // while Reference Signal Received Power (RSRP) remains high (> -110dBm).
        // This indicates wideband/narrowband noise floor injection masking serving cell peaks.
        if (activeSinr < -3.0 && activeRsrp > -110 && previousSinr > 8.0) {
            // previousSinr is the SINR before the drop, starting at 15.0 so the first poll has a high
            // baseline; any poll failing the test clears the counter and the flag.
            consecutiveLowSinrTicks++
            if (consecutiveLowSinrTicks >= 2) {
                latestJamming = true
                val sinrLogStr = String.format("%.1f", activeSinr)
                LogStore.warn("cell-rf", "🚨 CELLULAR RF JAMMING DETECTED: SINR collapsed to ${sinrLogStr}dB on $cellDetectedBand")
            }
        } else {
            consecutiveLowSinrTicks = 0
            latestJamming = false
            // Stored only outside a drop, so each low poll compares against the SINR before it.
            previousSinr = activeSinr
        }

        // Rogue/Fake BTS Anomaly Detection:
        // Zero/reserved TAC (0/65534/65535) with unusually strong RSRP (> -70dBm)
        latestRogueBts = (tacValue == 0 || tacValue == 65534 || tacValue == 65535) && activeRsrp > -70

        // Inject dynamic cellular states into global core AgentState
        val report = getReport()
        // The summary above already reflects this poll, because the latest fields were set first.
        AgentState.cellRsrp = activeRsrp
        AgentState.cellSinr = activeSinr
        AgentState.cellBand = cellDetectedBand
        AgentState.cellJammingDetected = latestJamming
        AgentState.cellRogueBtsDetected = latestRogueBts
        AgentState.cellServingInfo = report.summary
    }

    private fun estimateLteBand(earfcn: Int): String {
        // EARFCNs outside these ranges, such as 1950..2399, return the raw number.
        return when (earfcn) {
            in 0..599 -> "B1 (2100MHz)"
            in 600..1199 -> "B2 (1900MHz)"
            in 1200..1949 -> "B3 (1800MHz)"
            in 2400..2649 -> "B5 (850MHz)"
            in 2750..3449 -> "B7 (2600MHz)"
            in 3450..3799 -> "B8 (900MHz)"
            in 6150..6449 -> "B20 (800MHz)"
            in 37750..38249 -> "B38 (2600 TDD)"
            in 38650..39649 -> "B40 (2300 TDD)"
            in 39650..41589 -> "B41 (2500 TDD)"
            else -> "EARFCN $earfcn"
        }
    }
}
