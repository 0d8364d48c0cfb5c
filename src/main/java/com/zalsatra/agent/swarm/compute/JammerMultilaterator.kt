package com.zalsatra.agent.swarm.compute

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt

object JammerMultilaterator {

    data class RfReport(
        val droneId: String,
        val lat: Double,
        val lon: Double,
        val altMsl: Double,
        val rssiDb: Double,
        val frequencyMhz: Double = 1575.42,
        val timestampMs: Long = System.currentTimeMillis()
    )

    data class TriangulatedThreat(
        val estimatedLat: Double,
        val estimatedLon: Double,
        val estimatedAltMsl: Double,
        val uncertaintyRadiusMeters: Double,
        val contributingDrones: List<String>,
        val frequencyMhz: Double,
        val confidenceScore: Double
    )

    /**
     * Fuses RF reports from several drones of a swarm to estimate the geospatial
     * coordinate of an active GPS or RF signal emitter (jammer/attacker).
     *
     * Uses log-distance path-loss ranging, an inverse-distance weighted centroid as the
     * starting point and gradient descent on the squared range residuals in 3D space.
     */
    fun solveEmitterLocation(
        reports: List<RfReport>,
        pathLossExponent: Double = 2.4, // Path-loss exponent of the propagation model
        referenceRssi1m: Double = -30.0 // RSSI at 1 meter distance
    ): TriangulatedThreat? {
        if (reports.size < 3) return null

        // Deduplicate to 1 report per drone (take latest report)
        val latestReports = reports
            .groupBy { it.droneId }
            .map { it.value.maxByOrNull { r -> r.timestampMs }!! }

        /**
         * Duplicate reports from one drone can leave fewer than three distinct drones, and three
         * are needed to fix a position.
         */
        if (latestReports.size < 3) return null

        // 1. Convert RSSI values to relative estimated slant ranges
        val observations = latestReports.map { r ->
            // Log-distance path loss mapping: dist = 10^((P1m - RSSI) / (10 * n))
            val distMeters = 10.0.pow((referenceRssi1m - r.rssiDb) / (10 * pathLossExponent))
                .coerceIn(5.0, 50000.0) // Keep constrained within 5m to 50km
            Pair(r, distMeters)
        }

        // 2. Weighted centroid initialization (inverse distance weighting)
        var initLat = 0.0
        var initLon = 0.0
        var initAlt = 0.0
        var totalWeight = 0.0

        observations.forEach { (r, dist) ->
            val weight = 1.0 / dist.coerceAtLeast(1.0)
            initLat += r.lat * weight
            initLon += r.lon * weight
            initAlt += r.altMsl * weight
            totalWeight += weight
        }

        if (totalWeight <= 0.0) return null

        var estLat = initLat / totalWeight
        var estLon = initLon / totalWeight
        var estAlt = initAlt / totalWeight

        // 3. Optimize position via gradient descent on the least squares range residuals
        val learningRate = 0.05
        val iterations = 20

        // Relative degree to meter scaling constants
        val metersPerLat = 111139.0
        /**
         * The longitude scale is fixed at the starting latitude and reused in every iteration and
         * in the residual pass.
         */
        val metersPerLon = (111139.0 * cos(Math.toRadians(estLat))).coerceAtLeast(1.0)

        for (iter in 0 until iterations) {
            var gradLat = 0.0
            var gradLon = 0.0
            var gradAlt = 0.0

            observations.forEach { (r, measuredDist) ->
                // Cartesian coordinate differences in meters
                val dx = (estLon - r.lon) * metersPerLon
                val dy = (estLat - r.lat) * metersPerLat
                val dz = estAlt - r.altMsl

                // The 1 m floor keeps dx/currentDist finite when the estimate sits on a drone.
                val currentDist = sqrt(dx * dx + dy * dy + dz * dz).coerceAtLeast(1.0)
                val error = currentDist - measuredDist // distance residual error

                // Horizontal terms are divided by the degree-to-meter scale before being applied
                // to degrees. Altitude stays in meters.
                gradLat += (dy / currentDist) * error / metersPerLat
                gradLon += (dx / currentDist) * error / metersPerLon
                gradAlt += (dz / currentDist) * error
            }

            // Apply gradient steps
            estLat -= learningRate * (gradLat / observations.size)
            estLon -= learningRate * (gradLon / observations.size)
            estAlt -= learningRate * (gradAlt / observations.size)
        }

        // 4. Compute spatial metrics
        var residualSumSq = 0.0
        observations.forEach { (r, measuredDist) ->
            val dx = (estLon - r.lon) * metersPerLon
            val dy = (estLat - r.lat) * metersPerLat
            val dz = estAlt - r.altMsl
            val calcDist = sqrt(dx * dx + dy * dy + dz * dz)
            residualSumSq += (calcDist - measuredDist).pow(2.0)
        }

        val rmsError = sqrt(residualSumSq / observations.size)
        /**
         * An RMS of 30 m gives 0.7. An RMS of 80 m or more hits the 0.2 floor, and one under 2 m
         * hits the 0.98 cap.
         */
        val confidence = (1.0 - (rmsError / 100.0)).coerceIn(0.2, 0.98)

        // The circular uncertainty radius represents error spatial range in meters
        val uncertaintyRadiusMeters = rmsError.coerceIn(5.0, 500.0)

        return TriangulatedThreat(
            estimatedLat = estLat,
            estimatedLon = estLon,
            estimatedAltMsl = estAlt,
            uncertaintyRadiusMeters = uncertaintyRadiusMeters,
            contributingDrones = latestReports.map { it.droneId },
            frequencyMhz = latestReports.first().frequencyMhz,
            confidenceScore = confidence
        )
    }
}
