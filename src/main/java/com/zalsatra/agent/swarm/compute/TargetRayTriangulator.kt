package com.zalsatra.agent.swarm.compute

import kotlin.math.cos
import kotlin.math.sin

/**
 * Target Ray Triangulator: computes a single 3D target position
 * by forward-casting optical camera bearing rays from two different aerial platforms
 * and calculating their closest-approach point in local space.
 */
object TargetRayTriangulator {

    data class TriangulatedTarget3D(
        val lat: Double,
        val lon: Double,
        val altMsl: Double,
        val missDistanceMeters: Double,
        val targetClass: String,
        val contributingDrones: List<String>,
        val confidence: Float
    )

    data class OpticalRay(
        val droneId: String,
        val originLat: Double,
        val originLon: Double,
        val originAltMsl: Double,
        val bearingDeg: Double,     // 0-360 compass bearing
        val pitchDeg: Double,       // -90 (downwards) to +90 (upwards)
        val targetClass: String = "vehicle",
        val confidence: Float = 0.85f,
        val timestampMs: Long = System.currentTimeMillis()
    )

    // 3D Vector representation in Cartesian space (East, North, Up in meters)
    private data class Vec3(val x: Double, val y: Double, val z: Double) {
        fun dot(other: Vec3) = x * other.x + y * other.y + z * other.z
        operator fun minus(other: Vec3) = Vec3(x - other.x, y - other.y, z - other.z)
        operator fun plus(other: Vec3) = Vec3(x + other.x, y + other.y, z + other.z)
        operator fun times(s: Double) = Vec3(x * s, y * s, z * s)
        fun length() = Math.sqrt(x * x + y * y + z * z)
    }

    /**
     * Triangulate an intersection point between two camera rays.
     * Formula uses the shortest distance between two 3D skew lines:
     * P1 = o1 + d1 * t
     * P2 = o2 + d2 * s
     */
    fun intersectRays(rayA: OpticalRay, rayB: OpticalRay): TriangulatedTarget3D? {
        // The result needs rays from two different platforms.
        if (rayA.droneId == rayB.droneId) return null

        // 1. Convert geographically coordinated origins into local flat Cartesian XYZ meters relative to Origin A
        val refLat = rayA.originLat
        val refLon = rayA.originLon
        val metersPerLat = 111139.0
        // Clamped to 1 m per degree so the divisions in step 4 never divide by zero at or near the
        // poles. At 60° latitude this gives about 55,570 m per degree.
        val metersPerLon = (cos(Math.toRadians(refLat)) * 111139.0).coerceAtLeast(1.0)

        val p1 = Vec3(
            (rayA.originLon - refLon) * metersPerLon,
            (rayA.originLat - refLat) * metersPerLat,
            rayA.originAltMsl
        )
        val p2 = Vec3(
            (rayB.originLon - refLon) * metersPerLon,
            (rayB.originLat - refLat) * metersPerLat,
            rayB.originAltMsl
        )

        // 2. Convert spherical orientations (compass bearing, pitch) into local direction unit vectors
        val bearingRad = Math.toRadians(rayA.bearingDeg)
        val pitchRad = Math.toRadians(rayA.pitchDeg)
        // Bearing 0 points north (+y) and bearing 90 points east (+x). A pitch of -90 points
        // straight down (-z).
        val d1 = Vec3(
            sin(bearingRad) * cos(pitchRad),
            cos(bearingRad) * cos(pitchRad),
            sin(pitchRad)
        )

        val bearingRad2 = Math.toRadians(rayB.bearingDeg)
        val pitchRad2 = Math.toRadians(rayB.pitchDeg)
        val d2 = Vec3(
            sin(bearingRad2) * cos(pitchRad2),
            cos(bearingRad2) * cos(pitchRad2),
            sin(pitchRad2)
        )

        // 3. Minimize distance |(p1 + d1*t) - (p2 + d2*s)|^2
        // Resulting in t and s parameter solving equation
        val w0 = p1 - p2
        val a = d1.dot(d1)
        val b = d1.dot(d2)
        val c = d2.dot(d2)
        val d = d1.dot(w0)
        val e = d2.dot(w0)

        val denom = a * c - b * b
        // Both directions are unit vectors, so a = c = 1 and denom = sin² of the angle between the
        // rays. A threshold of 0.005 rejects rays less than about 4° apart.
        if (denom < 0.005) {
            // Lines are (nearly) parallel
            return null
        }

        // Because d1 and d2 are unit length, t and s are distances in meters along each ray from
        // its origin.
        var t = (b * e - c * d) / denom
        var s = (a * e - b * d) / denom

        // Lines point backwards (behind the sensors)
        if (t <= 0.0 || s <= 0.0) {
            return null
        }

        val pointOnA = p1 + d1 * t
        val pointOnB = p2 + d2 * s
        
        val closestMidpoint = (pointOnA + pointOnB) * 0.5
        // This is the gap between the two rays at their closest approach. The target lies at the
        // midpoint of that gap.
        val missDistance = (pointOnA - pointOnB).length()

        // 4. Transform closest Cartesian midpoint back to global coordinates
        val targetLon = refLon + (closestMidpoint.x / metersPerLon)
        val targetLat = refLat + (closestMidpoint.y / metersPerLat)
        // z carries origin altitudes unchanged, so this value is in meters MSL.
        val targetAlt = closestMidpoint.z

        val combinedConfidence = (rayA.confidence + rayB.confidence) / 2.0f

        return TriangulatedTarget3D(
            targetLat,
            targetLon,
            targetAlt,
            missDistanceMeters = missDistance,
            targetClass = rayA.targetClass,
            contributingDrones = listOf(rayA.droneId, rayB.droneId),
            confidence = combinedConfidence
        )
    }
}
