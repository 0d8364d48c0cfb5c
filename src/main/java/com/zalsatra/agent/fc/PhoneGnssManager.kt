package com.zalsatra.agent.fc

import android.content.Context
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import kotlin.math.abs
import kotlin.math.sqrt

class PhoneGnssManager(private val context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    @Volatile
    var isRunning = false
        private set

    // Location listener for basic fix position, accuracy, and altitude
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            AgentState.phoneLat = location.latitude
            AgentState.phoneLon = location.longitude

            // Use native MSL altitude (API 34+), otherwise fall back to the plain reported altitude
            val mslAlt =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && location.hasMslAltitude()) {
                    location.mslAltitudeMeters
                } else {
                    location.altitude
                }
            AgentState.phoneAltMsl = mslAlt
            AgentState.phoneGpsAccuracyM = location.accuracy
            AgentState.phoneSpeedMs = location.speed
            AgentState.phoneGpsLastUpdateMs = System.currentTimeMillis()
            // The satellite count comes from the status callback and may be from its previous
            // update. Either condition sets the fix, but a status update with fewer than 4 used
            // satellites clears it until the next location arrives.
            AgentState.phoneGpsHasFix =
                AgentState.phoneSatellites >= 4 || location.accuracy <= 25f

            // ── Closed-Loop Barometer Calibration ──
            // Match barometer with a good GPS fix (many satellites and high accuracy)
            if (location.accuracy <= 15f && AgentState.phoneSatellites >= 6 && AgentState.phoneBaroAltMsl > 0) {
                // Bias is GPS MSL minus barometric altitude, e.g. 120 m GPS and 112 m baro gives 8
                // m. The gate skips calibration whenever the baro altitude is zero or negative.
                val currentBias = mslAlt - AgentState.phoneBaroAltMsl
                if (!AgentState.hasLearnedBaroBias) {
                    AgentState.baroMslBiasMeters = currentBias
                    AgentState.hasLearnedBaroBias = true
                } else {
                    // Running Exponential Moving Average (EMA) to smooth updates
                    AgentState.baroMslBiasMeters = 0.95 * AgentState.baroMslBiasMeters + 0.05 * currentBias
                }
            }
        }

        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {
            // Clearing the fix here stops a stale fix from lingering after GPS is switched off.
            AgentState.phoneGpsHasFix = false
        }
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    // Global Navigation Satellite System (GNSS) Status Callback to track L1/L5 dual-frequency satellite status
    private val gnssStatusCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            var usedSats = 0
            var l5Sats = 0
            var sumCn0 = 0f

            for (i in 0 until status.satelliteCount) {
                if (status.usedInFix(i)) {
                    usedSats++
                    sumCn0 += status.getCn0DbHz(i)

                    // L5 band check: 1160-1190 MHz
                    if (status.hasCarrierFrequencyHz(i)) {
                        val freq = status.getCarrierFrequencyHz(i)
                        if (freq in 1.16e9..1.19e9) {
                            l5Sats++
                        }
                    }
                }
            }

            AgentState.phoneSatellites = usedSats
            AgentState.phoneSatellitesInView = status.satelliteCount
            AgentState.phoneL5Satellites = l5Sats
            // Guards against dividing by zero when no satellite is used in the fix.
            AgentState.phoneAvgCn0 = if (usedSats > 0) sumCn0 / usedSats else 0f

            // Fence: if satellites dropped below 4, mark fix false
            if (usedSats < 4) {
                AgentState.phoneGpsHasFix = false
            }
        }
    }

    // ── RAW PHONE RF & GNSS MEASUREMENT CALLBACK ──
    // Studies RF Carrier-Phase, Pseudorange, and hardware AGC to detect jamming and spoofing
    private val gnssMeasurementsCallback = object : GnssMeasurementsEvent.Callback() {
        override fun onGnssMeasurementsReceived(event: GnssMeasurementsEvent) {
            // The flag is set before the empty check, so an event with no measurements still marks
            // raw measurements as available.
            AgentState.phoneHasRawGnssMeasurements = true
            val measurements = event.measurements
            if (measurements.isEmpty()) return

            var totalAgc = 0.0
            var agcCount = 0
            val cn0ValuesList = mutableListOf<Double>()
            var cycleSlips = 0
            var deltaRangeValid = 0
            var l1Sigs = 0
            var l5Sigs = 0
            var maxPseudoResid = 0.0

            for (m in measurements) {
                // 1. Analyze Automatic Gain Control (AGC) levels to detect jamming
                if (m.hasAutomaticGainControlLevelDb()) {
                    totalAgc += m.automaticGainControlLevelDb
                    agcCount++
                }

                // Track Cn0 noise floor stability
                if (m.cn0DbHz > 0.0) {
                    cn0ValuesList.add(m.cn0DbHz)
                }

                // 2. Analyze Carrier Phase Delta Range (ADR) validity and cycle slips
                val adrState = m.accumulatedDeltaRangeState
                val hasValidADR = (adrState and GnssMeasurement.ADR_STATE_VALID) != 0
                val hasCycleSlip = (adrState and GnssMeasurement.ADR_STATE_CYCLE_SLIP) != 0
                if (hasValidADR) {
                    deltaRangeValid++
                    if (hasCycleSlip) cycleSlips++
                }

                // 3. Detect dual-frequency L1 (1.575 GHz) & L5 (1.176 GHz) RF carrier matching
                if (m.hasCarrierFrequencyHz()) {
                    val freq = m.carrierFrequencyHz
                    if (freq in 1.55e9..1.61e9) l1Sigs++
                    if (freq in 1.16e9..1.19e9) l5Sigs++
                }

                // 4. Analyze Doppler sanity: pseudorange rates beyond 950 m/s plus twice the phone speed are residuals
                val pseudoRate = m.pseudorangeRateMetersPerSecond
                val phoneSpeed = AgentState.phoneSpeedMs
                // The threshold grows with phone speed, but the residual subtracts only 950. At 10
                // m/s the threshold is 970, and a rate of 1000 gives a residual of 50, which
                // already fails the < 50 Doppler check below.
                if (abs(pseudoRate) > (950.0 + phoneSpeed * 2.0)) {
                    val residual = abs(pseudoRate) - 950.0
                    if (residual > maxPseudoResid) {
                        maxPseudoResid = residual
                    }
                }
            }

            // Evaluate RF AGC
            if (agcCount > 0) {
                // If no measurement reports AGC, the AGC fields and anomaly flag keep their
                // previous values.
                val avgAgc = totalAgc / agcCount
                AgentState.phoneGnssAgcDb = avgAgc
                AgentState.gnssAgcLevel = avgAgc
                // An average AGC level below -15.0 dB is treated as an anomaly
                AgentState.gnssAgcAnomalyDetected = avgAgc < -15.0
            }

            // Evaluate CN0 spread (standard deviation)
            if (cn0ValuesList.size >= 4) {
                val mean = cn0ValuesList.average()
                val variance = cn0ValuesList.map { (it - mean) * (it - mean) }.average()
                // Divides by n (population form), e.g. values 40, 42, 44, 46 give mean 43 and
                // about 2.24.
                AgentState.phoneCn0Variance = sqrt(variance)
            }

            // Evaluate ADR carrier-phase lock
            if (deltaRangeValid > 0) {
                val slipFraction = cycleSlips.toDouble() / deltaRangeValid
                AgentState.gnssCarrierPhaseOk = slipFraction < 0.40 // Fewer than 40% of valid signals with cycle slips
            } else {
                // With no valid carrier-phase measurements there is nothing to judge, so the check
                // passes.
                AgentState.gnssCarrierPhaseOk = true
            }

            // Evaluate L1/L5 signal monitoring
            AgentState.gnssCrossFreqOk = (l1Sigs > 0 && l5Sigs > 0) || l5Sigs == 0
            AgentState.gnssL5SatCount = l5Sigs
            AgentState.gnssDopplerOk = maxPseudoResid < 50.0
            AgentState.gnssPseudorangeResidualMax = maxPseudoResid

            // Confidence Integrity Score (0-100)
            var score = 100
            if (AgentState.gnssAgcAnomalyDetected) score -= 40
            if (!AgentState.gnssCarrierPhaseOk) score -= 25
            if (!AgentState.gnssDopplerOk) score -= 30
            // An unusually uniform Cn0 across many signals is penalized
            if (AgentState.phoneCn0Variance in 0.01..1.20 && cn0ValuesList.size >= 6) {
                score -= 35
            }
            // All penalties together reach -30, so the clamp floors the score at 0.
            AgentState.gnssIntegrityScore = score.coerceIn(0, 100)
        }
    }

    fun start() {
        // Repeated calls do nothing while running. Without a LocationManager the manager never
        // starts.
        if (isRunning || locationManager == null) return
        try {
            // Only the GPS provider is requested, even while it is switched off: updates then
            // begin once the user turns location on.
            // Request 100 ms (10 Hz) updates
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                100L, // 100 ms
                0f,
                locationListener
            )

            // Register GNSS status callback
            locationManager.registerGnssStatusCallback(gnssStatusCallback)

            // Register raw GNSS measurements listener (Carrier Phase / AGC / Pseudorange)
            locationManager.registerGnssMeasurementsCallback(gnssMeasurementsCallback)

            isRunning = true
            LogStore.info("gnss", "PhoneGnssManager started: High-Rate L1/L5 GNSS & RF Carrier Active")
        } catch (e: SecurityException) {
            LogStore.warn("gnss", "Location permission missing for PhoneGnssManager: ${e.message}")
        } catch (e: Exception) {
            LogStore.warn("gnss", "Failed to start PhoneGnssManager: ${e.message}")
        }
    }

    fun stop() {
        if (!isRunning || locationManager == null) return
        try {
            locationManager.removeUpdates(locationListener)
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback)
            locationManager.unregisterGnssMeasurementsCallback(gnssMeasurementsCallback)
            // Stays true if any unregister call throws, so a later stop() tries again.
            isRunning = false
            LogStore.info("gnss", "PhoneGnssManager stopped")
        } catch (e: Exception) {
            // Suppress
        }
    }
}
