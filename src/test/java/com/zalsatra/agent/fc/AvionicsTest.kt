package com.zalsatra.agent.fc

import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.LocationManager
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.part
import com.zalsatra.agent.AgentTestKit.waitUntil
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.AgentState.ActiveImuSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import com.zalsatra.agent.vision.OpticalFlowEngine
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class AvionicsTest {
    private fun failoverErrors() = FcPeer.logs("imu-failover").count { "CRITICAL FAILOVER" in it }

    /**
     * From the FC's telemetry: nav tier 1A anchors the dual INS; losing the FC's GPS at 60 m goes to
     * dead reckoning (TIER 3); a Doppler violation in the phone's raw GNSS flags spoofing; a silent FC
     * fails the IMU over to the phone, logged once.
     */
    @Test
    fun tierDeadReckoningSpoofAndImuFailover() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { shadowOf(sensors).addSensor(it) }
        FcPeer.freshNavState()
        val agent = AgentTestKit.startAgent()
        val fc = FcPeer.udp().apply { relAltMm = 60_000; latStep = 180; roll = 3.13f } // 60 m up, 10 m/s north, inverted
        val dash = Dashboard()
        try {
            assertTrue(waitUntil(8_000) {
                AgentState.activeNavTier.startsWith("TIER 1A") && AgentState.fcLat > 47.398 &&
                    Math.abs(AgentState.dualInsLat - AgentState.fcLat) < 5e-5
            })
            assertEquals(ActiveImuSource.PRIMARY_FC, AgentState.activeImuSource)
            assertEquals("All IMUs Nominal (Primary Active)", AgentState.imuFaultDiagnostic)
            // The roll crossing ±180° between samples is a 1.3° turn, no gyro spike.
            var roll = fc.roll
            assertFalse(waitUntil(2_000) { roll = -roll; fc.roll = roll; "Spike" in AgentState.imuFaultDiagnostic })
            // GPS moving at 10 m/s with no camera flow to compare against is no spoofing.
            assertFalse(AgentState.gpsSpoofDetected)
            dash.shows("GPS Defense    : 🛡️ ZERO-TRUST VERIFIED")

            fc.fix = 0
            assertTrue(waitUntil { AgentState.activeNavTier.startsWith("TIER 3") && AgentState.gpsDenied })
            assertTrue(waitUntil { AgentState.dualInsDriftRadiusM > 0.01 })
            dash.shows("Nav Structure  : TIER 3: Dual-INS Dead-Reckoning")
            // Without GNSS, descending below 50 m moves up to optical-flow hover at once (no GNSS to wait for).
            fc.latStep = 0
            fc.relAltMm = 20_000
            assertTrue(waitUntil(2_000) { AgentState.activeNavTier.startsWith("TIER 2B") })
            fc.relAltMm = 60_000
            assertTrue(waitUntil { AgentState.activeNavTier.startsWith("TIER 3") })

            val lm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
            lm.simulateGnssStatus(GnssStatus.Builder().apply {
                for (i in 1..4) addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40f, 45f, 90f, true, true, true, false, 0f, false, 0f)
            }.build())
            lm.simulateGnssMeasurementsEvent(GnssMeasurementsEvent.Builder().setMeasurements(
                (1..4).map { i -> GnssMeasurement().apply { setSvid(i); setCn0DbHz(30.0 + 4 * i); setPseudorangeRateMetersPerSecond(if (i == 1) 2000.0 else 100.0) } },
            ).build())
            assertTrue(waitUntil { AgentState.gpsSpoofDetected })
            assertTrue(FcPeer.logs("anti-spoof").any { "GPS SPOOFING CONFIRMED: Doppler Violation" in it })
            dash.shows("GPS Defense    : 🚨 SPOOF DETECTED")

            // The FC falls silent (its IMU freezes, then 5 s without heartbeat) while the phone's rotation vector moves on.
            val errorsBefore = failoverErrors()
            fc.sending = false
            var tick = 0
            assertTrue(waitUntil(9_000) {
                val x = 0.01f * (++tick % 5)
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, floatArrayOf(x, 0.02f, 0f)).build())
                "Primary Fault (MAVLink Link Offline)" in AgentState.imuFaultDiagnostic
            })
            assertEquals(ActiveImuSource.SECONDARY_PHONE, AgentState.activeImuSource)
            assertEquals(errorsBefore + 1, failoverErrors())
        } finally {
            dash.close()
            fc.close()
            agent.destroy()
            FcPeer.freshNavState()
        }
    }

    /**
     * Against usable camera flow, with the drone hovering: a fix lost for 1.5 s and found 30 m on
     * (it flew on meanwhile) and GPS jitter are no spoofing; a GPS walking away is, and the flag
     * clears once the GPS is back where the camera says the drone is.
     */
    @Test
    fun spoofChecksAgainstCameraFlow() {
        FcPeer.freshNavState()
        val agent = AgentTestKit.startAgent()
        val fc = FcPeer.udp()
        try {
            assertTrue(waitUntil { fc.payloads(66).isNotEmpty() })
            waitUntil(4_000) { false } // the tier settles on 1A after 3 s of clean GNSS
            // The camera's flow is usable (quality 50) and sees the ground stand still.
            val flow = agent.part<OpticalFlowEngine>("opticalFlow").apply { stop() }
            for ((field, value) in listOf("flowQuality" to 50, "groundVelocityX" to 0.0, "groundVelocityY" to 0.0)) {
                OpticalFlowEngine::class.java.getDeclaredField(field).apply { isAccessible = true }.set(flow, value)
            }
            val home = fc.lat
            fc.lat = 0
            assertTrue(waitUntil { AgentState.droneLat == 0.0 })
            waitUntil(1_500) { false }
            fc.lat = home + 2_700
            assertFalse(waitUntil(2_000) { AgentState.gpsSpoofDetected })

            fc.apply { latStep = 68; jitter = true } // 0.75 m swings
            assertFalse(waitUntil(12_000) { AgentState.gpsSpoofDetected })
            fc.apply { jitter = false; latStep = 36 } // 2 m/s away
            assertTrue(waitUntil(20_000) { AgentState.gpsSpoofDetected })
            fc.apply { latStep = 0; lat = home + 2_700 }
            assertTrue(waitUntil(3_000) { !AgentState.gpsSpoofDetected })
        } finally {
            fc.close()
            agent.destroy()
            FcPeer.freshNavState()
        }
    }
}
