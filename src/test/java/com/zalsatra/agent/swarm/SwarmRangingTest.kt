/*
 * Feeds shadowed sensors and a Wi-Fi RTT result into a running agent, then checks what lands in
 * AgentState and the log. A single successful RTT result at 1500 mm must show in the swarm summary
 * as a peer 1.50 m away, and must be logged as an unknown collision target. Rotation-vector and
 * barometer events are then pushed to the registered listeners, and the derived yaw, pitch and
 * altitude are read back.
 */
package com.zalsatra.agent.swarm

import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.MacAddress
import android.net.wifi.rtt.RangingResult
import android.net.wifi.rtt.WifiRttManager
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.RangingResultBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class SwarmRangingTest {
    /** Wi-Fi RTT ranges, the rotation vector and the barometer land in AgentState. */
    @Test
    fun rttRotationAndBarometerWriteAgentState() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // The sensors and the RTT result are set up before startAgent, so they already exist when
        // the agent starts.
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { sensors.addSensor(it) }
        val pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE).also { sensors.addSensor(it) }
        shadowOf(app.getSystemService(WifiRttManager::class.java)).setRangeResults(listOf(
            RangingResultBuilder(RangingResult.STATUS_SUCCESS, MacAddress.fromString("02:00:00:00:ab:cd"), 0L, 1500).build(),
        ))
        val agent = AgentTestKit.startAgent()
        try {
            assertTrue(AgentTestKit.waitUntil { AgentState.swarmPeersSummary.contains(": 1.50m away [RTT (±30cm)]") })
            // The ranged MAC is expected to trigger a collision-shield warning naming an unknown
            // drone- target in the 2000 most recent log entries.
            assertTrue(LogStore.query(null, 2000).any { it.str("message").startsWith("COLLISION SHIELD: Unknown target drone-") })

            // Turned 90° clockwise about the vertical axis: quaternion (0, 0, sin(-45°), cos(-45°)).
            val h = sqrt(0.5).toFloat()
            // Values are x, y, z, w of a unit quaternion; z = -√0.5 with w = √0.5 is the 90°
            // clockwise turn described above.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(0f, 0f, -h, h)).build())
            // The clockwise turn reads as +90, and both yaw fields must agree within 0.5°.
            assertEquals(90.0, AgentState.imuYawDeg, 0.5)
            assertEquals(90.0, AgentState.phoneImuYawDeg, 0.5)
            assertEquals(0.0, AgentState.imuPitchDeg, 0.5)

            // The first reading is the ground datum; 1001.29 hPa is about 100 m above 1013.25 hPa.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(floatArrayOf(1013.25f)).build())
            // Measured against the 1013.25 hPa datum, 1001.29 hPa must give about 100 m, in both
            // altitude fields, within 1 m.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(floatArrayOf(1001.29f)).build())
            assertEquals(100.0, AgentState.phoneBaroAltMsl, 1.0)
            assertEquals(100.0, AgentState.phoneBaroAltitudeMeters, 1.0)
        } finally {
            agent.destroy()
        }
    }
}
