package com.zalsatra.agent.vision

import com.zalsatra.agent.core.AgentState

/**
 * Stateless. Every input arrives as a parameter, and the defaults read AgentState afresh on each
 * call because Kotlin evaluates default arguments per invocation.
 */
object TargetGeoLocator {
    // Primary camera field of view
    private const val DEFAULT_HFOV_DEG = 72.0
    private const val DEFAULT_VFOV_DEG = 56.0

    data class TargetGeoFix(
        val targetClass: String,
        val confidence: Double,
        val targetLat: Double,
        val targetLon: Double,
        val groundDistanceMeters: Double,
        val slantRangeMeters: Double,
        val bearingDeg: Double
    )

    /**
     * Calculates the absolute geodetic coordinates of a detected object
     * by intersecting its camera ray with a flat ground plane.
     *
     * @param targetClass The class name (e.g., "person", "car", "truck").
     * @param confidence The detection confidence score [0.0 - 1.0].
     * @param bboxNorm Bounding box coordinates: [x, y, w, h] normalized [0.0 - 1.0] (top-left representation).
     * @param droneLat Current GPS drone latitude.
     * @param droneLon Current GPS drone longitude.
     * @param altAglM Current altitude above ground level in meters.
     * @param yawDeg Current IMU yaw in degrees.
     * @param pitchDeg Current IMU pitch in degrees.
     * @param rollDeg Current IMU roll in degrees.
     * @param cameraMountPitchDeg Static camera mount pitch (e.g., -45.0 for a downward-tilted camera).
     * @return The target fix, or null without a drone position, if the box is malformed or the ray does not point at the ground.
     */
    fun computeTargetCoordinates(
        targetClass: String,
        confidence: Double,
        bboxNorm: FloatArray, // [x, y, w, h]
        droneLat: Double = AgentState.droneLat,
        droneLon: Double = AgentState.droneLon,
        altAglM: Double = if (AgentState.baroAltitudeMeters > 0.5) AgentState.baroAltitudeMeters else 15.0, // Fallback altitude
        yawDeg: Double = AgentState.imuYawDeg,
        pitchDeg: Double = AgentState.imuPitchDeg,
        rollDeg: Double = AgentState.imuRollDeg,
        cameraMountPitchDeg: Double = -45.0 // Assume 45-degree look-down camera mount
    ): TargetGeoFix? {
        /**
         * A coordinate of exactly 0.0 is taken as no fix: without the drone's position there is no
         * target position.
         */
        val safeLat = if (droneLat != 0.0) droneLat else return null
        val safeLon = if (droneLon != 0.0) droneLon else return null

        /**
         * Only the first four entries are read, and any extra entries are ignored.
         */
        if (bboxNorm.size < 4) return null

        // 1. Find center of the bounding box in normalized coordinates [-1.0 to 1.0]
        val centerX = bboxNorm[0] + bboxNorm[2] / 2.0f
        val centerY = bboxNorm[1] + bboxNorm[3] / 2.0f
        /**
         * This maps [0, 1] to [-1, 1]. A box [0.4, 0.4, 0.2, 0.2] centres at 0.5 and gives 0 on
         * both axes, which is the optical axis.
         */
        val alphaX = (2.0f * centerX - 1.0f)
        val alphaY = (2.0f * centerY - 1.0f)

        // 2. Compute camera frame unit vector (X right, Y down, Z into screen)
        val hFovRad = Math.toRadians(DEFAULT_HFOV_DEG)
        val vFovRad = Math.toRadians(DEFAULT_VFOV_DEG)

        /**
         * At the frame edge (alpha ±1) the ray offset is tan(36°) ≈ 0.727 horizontally and
         * tan(28°) ≈ 0.532 vertically.
         */
        val xCam = alphaX * Math.tan(hFovRad / 2.0)
        val yCam = alphaY * Math.tan(vFovRad / 2.0)
        val zCam = 1.0

        /**
         * Normalising makes this a unit ray. The rotations below keep its length, so s later is
         * the distance along the ray.
         */
        val normCam = Math.sqrt(xCam * xCam + yCam * yCam + zCam * zCam)
        val cx = xCam / normCam
        val cy = yCam / normCam
        val cz = zCam / normCam

        // 3. Apply static camera gimbal mount tilt to get body vector
        val mountPitchRad = Math.toRadians(cameraMountPitchDeg)
        val cosM = Math.cos(mountPitchRad)
        val sinM = Math.sin(mountPitchRad)

        // Body X (Right), Y (Down), Z (Forward)
        val bX = cx
        /**
         * With the default -45° mount, the optical axis (0, 0, 1) becomes bY = bZ ≈ 0.707,
         * pointing 45° down from forward.
         */
        val bY = cy * cosM - cz * sinM
        val bZ = cy * sinM + cz * cosM

        // 4. Rotate by IMU attitude: Yaw, Pitch, Roll (ZYX Euler angles)
        val yawRad = Math.toRadians(yawDeg)
        val pitchRad = Math.toRadians(pitchDeg)
        val rollRad = Math.toRadians(rollDeg)

        val cosYaw = Math.cos(yawRad)
        val sinYaw = Math.sin(yawRad)
        val cosPitch = Math.cos(pitchRad)
        val sinPitch = Math.sin(pitchRad)
        val cosRoll = Math.cos(rollRad)
        val sinRoll = Math.sin(rollRad)

        // ZYX Rotation Matrix R = Rz(yaw) * Ry(pitch) * Rx(roll)
        val r11 = cosYaw * cosPitch
        val r12 = cosYaw * sinPitch * sinRoll - sinYaw * cosRoll
        val r13 = cosYaw * sinPitch * cosRoll + sinYaw * sinRoll

        val r21 = sinYaw * cosPitch
        val r22 = sinYaw * sinPitch * sinRoll + cosYaw * cosRoll
        val r23 = sinYaw * sinPitch * cosRoll - cosYaw * sinRoll

        val r31 = -sinPitch
        val r32 = cosPitch * sinRoll
        val r33 = cosPitch * cosRoll

        // NED vector (North, East, Down)
        val vN = r11 * bZ + r12 * bX + r13 * bY
        val vE = r21 * bZ + r22 * bX + r23 * bY
        /**
         * The check below rejects rays within about 3° of horizontal (vD ≤ 0.05), which bounds the
         * slant range at 20 times the altitude. Altitude is floored at 1 m.
         */
        val vD = r31 * bZ + r32 * bX + r33 * bY

        // Must point downward to intersect the ground
        if (vD <= 0.05) return null

        // 5. Ground Plane Intersection (Z = ground level = 0)
        // altAglM = s * vD -> s = altAglM / vD
        val s = altAglM.coerceAtLeast(1.0) / vD

        val distN = s * vN
        val distE = s * vE
        val groundHorizontalDist = Math.sqrt(distN * distN + distE * distE)

        // Calculate bearing to target
        var bearingDeg = Math.toDegrees(Math.atan2(distE, distN))
        /**
         * atan2(E, N) measures clockwise from north, and negative results are shifted so the
         * bearing lies in [0, 360).
         */
        if (bearingDeg < 0.0) bearingDeg += 360.0

        // 6. Convert NED offsets (meters) to Absolute GPS Lat/Lon coordinates
        val latRad = Math.toRadians(safeLat)
        /**
         * Metres per degree of latitude grow toward the poles. At the equator this gives about
         * 110574.3 m.
         */
        val mPerLatDeg = 111132.954 - 559.822 * Math.cos(2.0 * latRad) + 1.175 * Math.cos(4.0 * latRad)
        /**
         * Metres per degree of longitude shrink with cos(latitude) and reach zero at the poles.
         */
        val mPerLonDeg = 111319.49079327357 * Math.cos(latRad)

        /**
         * Offsets are treated as flat and added to the drone position, so accuracy falls as the
         * ground distance grows.
         */
        val targetLat = safeLat + (distN / mPerLatDeg)
        val targetLon = safeLon + (distE / mPerLonDeg)

        return TargetGeoFix(
            targetClass = targetClass,
            confidence = confidence,
            targetLat = targetLat,
            targetLon = targetLon,
            groundDistanceMeters = groundHorizontalDist,
            slantRangeMeters = s,
            bearingDeg = bearingDeg
        )
    }
}
