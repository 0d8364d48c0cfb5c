/*
 * Holds one GNSS integrity result: a score, AGC level, per-check validity flags, L5 satellite
 * count, worst Doppler residual, jamming and spoofing flags, and summary text.
 */
package com.zalsatra.agent.rf.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a no-argument report reads as fully passing (score 100, all checks
 * valid, no threats), and kotlinx decoding accepts input missing any key.
 */
@Serializable
data class GnssIntegrityReport(
    val integrityScore: Int = 100,
    val agcLevelDb: Double = 0.0,
    val isAgcNominal: Boolean = true,
    val isCarrierPhaseValid: Boolean = true,
    val isCrossFreqL1L5Valid: Boolean = true,
    val isDopplerConsistent: Boolean = true,
    val l5SatCount: Int = 0,
    val maxDopplerResidualMps: Double = 0.0,
    val jammingDetected: Boolean = false,
    val spoofingDetected: Boolean = false,
    val summary: String = "🛡️ GNSS Carrier & Baseband Verified"
)
