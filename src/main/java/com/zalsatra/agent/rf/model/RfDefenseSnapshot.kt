/*
 * Holds one serializable RF snapshot: GNSS, drone RF and cellular reports, localized jammers, a
 * fused score and a threat-level string. It turns the reports into a one-line status text, and
 * that text reads the level as stored rather than working it out.
 */
package com.zalsatra.agent.rf.model

import kotlinx.serialization.Serializable

@Serializable
data class RfDefenseSnapshot(
    val timestampMs: Long = System.currentTimeMillis(),
    val overallThreatLevel: String = "CLEAR", // "CLEAR", "ELEVATED", "CRITICAL"
    val fusedThreatScore: Int = 0,
    val gnss: GnssIntegrityReport = GnssIntegrityReport(),
    val droneRf: DroneDetectionReport = DroneDetectionReport(),
    val cellular: CellularReport = CellularReport(),
    val localizedJammers: List<LocalizedJammerEmitter> = emptyList()
) {
    /**
     * Each alert part ends in " | ", so one drone plus cellular jamming gives "RF/EW [CLEAR]:
     * Hostile UAV (1 detected) | Cellular Jammed | ".
     */
    val formattedStatusLine: String
        get() {
            val builder = StringBuilder()
            builder.append("RF/EW [$overallThreatLevel]: ")
            if (droneRf.targets.isNotEmpty()) {
                builder.append("Hostile UAV (${droneRf.targets.size} detected) | ")
            }
            // Jamming, spoofing or both add the same single part.
            if (gnss.jammingDetected || gnss.spoofingDetected) {
                builder.append("GNSS Under Attack | ")
            }
            if (cellular.isJammingActive) {
                builder.append("Cellular Jammed | ")
            }
            // This is the exact negation of the three checks above, so the clear text never
            // appears next to an alert.
            if (droneRf.targets.isEmpty() && !gnss.jammingDetected && !gnss.spoofingDetected && !cellular.isJammingActive) {
                builder.append("All RF Spectrums Clear")
            }
            return builder.toString()
        }
}
