package com.zalsatra.agent.fc

import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.LocationManager
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.waitUntil
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.AgentState.ActiveImuSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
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
        val fc = FcPeer.udp().apply { relAltMm = 60_000; latStep = 180 } // 60 m up, 10 m/s north
        val dash = Dashboard()
        try {
            assertTrue(waitUntil(8_000) {
                AgentState.activeNavTier.startsWith("TIER 1A") && AgentState.fcLat > 47.398 &&
                    Math.abs(AgentState.dualInsLat - AgentState.fcLat) < 5e-5
            })
            assertEquals(ActiveImuSource.PRIMARY_FC, AgentState.activeImuSource)
            assertEquals("All IMUs Nominal (Primary Active)", AgentState.imuFaultDiagnostic)
            // GPS moving at 10 m/s with no camera flow to compare against is no spoofing.
            assertFalse(AgentState.gpsSpoofDetected)
            dash.shows("GPS Defense    : 🛡️ ZERO-TRUST VERIFIED")

            fc.fix = 0
            assertTrue(waitUntil { AgentState.activeNavTier.startsWith("TIER 3") && AgentState.gpsDenied })
            assertTrue(waitUntil { AgentState.dualInsDriftRadiusM > 0.01 })
            dash.shows("Nav Structure  : TIER 3: Dual-INS Dead-Reckoning")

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
}
