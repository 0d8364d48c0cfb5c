/*
 * Drives the agent's phone-GNSS path through Robolectric's shadow LocationManager and checks what
 * reaches AgentState, the dashboard and a simulated FC. The first test keeps the FC reporting no
 * fix and feeds a phone fix plus raw measurements. It expects the fix to be sent to the FC as
 * MAVLink message 232 under nav tier 1B, and the tier to return to 1A once the FC's fix comes
 * back. The second test starts PhoneGnssManager alone with the GPS provider off and checks that a
 * fix still arrives once the provider is turned on.
 */
package com.zalsatra.agent.fc

import android.Manifest
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.AgentTestKit.waitUntil
import com.zalsatra.agent.core.AgentState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneGpsInjectionTest {
    /** 8 GPS satellites in view, 6 used in the fix (2 of them on L5), at 40 dB-Hz. */
    private val status = GnssStatus.Builder().apply {
        // Arguments in order are constellation, svid 1 to 8, C/N0 40 dB-Hz, elevation 45, azimuth
        // 90, ephemeris, almanac, used-in-fix (true for the first 6 only), carrier flag and
        // carrier frequency. The frequency is 1.17645e9 Hz for the first 2 satellites and
        // 1.57542e9 Hz for the rest.
        for (i in 0 until 8) addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 40f, 45f, 90f, true, true, i < 6,
            true, if (i < 2) 1.17645e9f else 1.57542e9f, false, 0f)
    }.build()

    /**
     * Only svid, constellation, C/N0 and pseudorange rate are set, and every measurement shares
     * the 120 m/s rate, so the satellites differ only in C/N0.
     */
    private fun measurement(svid: Int, cn0: Double) = GnssMeasurement().apply {
        setSvid(svid); setConstellationType(GnssStatus.CONSTELLATION_GPS); setCn0DbHz(cn0)
        setPseudorangeRateMetersPerSecond(120.0)
    }

    /** The phone's fix fills AgentState; with the FC's GPS bad the nav tier is 1B and the fix goes to the FC as GPS_INPUT. */
    @Test
    fun phoneFixIsInjectedWhileFcGpsIsBad() {
        FcPeer.freshNavState()
        val agent = AgentTestKit.startAgent()
        val fc = FcPeer.udp().apply { fix = 0 }
        val dash = Dashboard()
        val lm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        var lastFeed = 0L
        fun feed() {
            // waitUntil calls this from its condition on every poll; the throttle caps the
            // simulated GNSS at one status and one fix per 300 ms however fast it polls.
            if (System.currentTimeMillis() - lastFeed < 300) return
            lastFeed = System.currentTimeMillis()
            lm.simulateGnssStatus(status)
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 12.9716; longitude = 77.5946; altitude = 921.5; accuracy = 4f
                // Wall time and elapsed-realtime are both taken on each feed, so every simulated
                // fix is current.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        try {
            // feed() runs inside each wait condition, so fixes keep arriving for as long as the
            // test waits.
            assertTrue(waitUntil { feed(); AgentState.phoneGpsAlive && AgentState.phoneLat == 12.9716 })
            // These follow from the status and fix above: 6 used, 8 in view, 2 on the L5
            // frequency, mean C/N0 40.0, then the fix's altitude and accuracy.
            assertEquals("6 8 2 40.0 921.5 4.0", with(AgentState) {
                "$phoneSatellites $phoneSatellitesInView $phoneL5Satellites $phoneAvgCn0 $phoneAltMsl $phoneGpsAccuracyM"
            })
            // Six measurements with C/N0 from 32 to 48 dB-Hz; this spread is what lets the
            // variance pass the check of above 5 in the next wait.
            lm.simulateGnssMeasurementsEvent(GnssMeasurementsEvent.Builder()
                .setMeasurements(listOf(32.0, 36.0, 40.0, 44.0, 48.0, 42.0).mapIndexed { i, c -> measurement(i + 1, c) }).build())
            assertTrue(waitUntil { feed(); AgentState.phoneHasRawGnssMeasurements && AgentState.phoneCn0Variance > 5.0 })
            assertEquals(100, AgentState.gnssIntegrityScore)

            // Message 232 is the GPS_INPUT that the agent sends to the FC peer; the wait allows up
            // to 8 s for the first one to arrive.
            assertTrue(waitUntil(8_000) { feed(); AgentState.phoneGpsInjected && fc.payloads(232).isNotEmpty() })
            assertEquals(AutonomousNavDecisionEngine.NavTier.TIER_1B_PHONE_GNSS_BACKUP.displayName, AgentState.activeNavTier)
            val p = FcPeer.le(fc.payloads(232).last())
            // Fields are read little-endian. Lat and lon are degrees times 1e7 (12.9716 becomes
            // 129716000), alt is a float in metres, byte 61 is fix type 3, and byte 62 is the
            // satellite count, which carries the 6 used, not the 8 in view.
            assertEquals("129716000 775946000 921.5 3 6", "${p.getInt(12)} ${p.getInt(16)} ${p.getFloat(20)} ${p.get(61)} ${p.get(62)}")
            dash.shows("Phone GPS Link : ✅ INJECTED INTO FC (MAVLink #232)") { feed() }

            // The FC's GPS recovers: after 3 s of clean GNSS the tier goes back to 1A and injection stops.
            fc.fix = 3
            // Fix type 3 makes the FC's GPS good again; the 8 s wait covers the 3 s clean period
            // plus polling.
            assertTrue(waitUntil(8_000) { feed(); AgentState.activeNavTier.startsWith("TIER 1A") && !AgentState.phoneGpsInjected })
        } finally {
            dash.close()
            fc.close()
            agent.destroy()
        }
    }

    /** Location switched off when the manager starts and turned on later: the phone's fix comes through. */
    @Test
    fun fixArrivesOnceLocationIsTurnedOn() {
        val app = RuntimeEnvironment.getApplication()
        // No agent runs in this test, so it grants the location permission itself before
        // PhoneGnssManager starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // The provider is disabled before start(), so the manager comes up with location off.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val gnss = PhoneGnssManager(app).apply { start() }
        try {
            lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.5; longitude = 9.25; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // The fix lands within 2 s only if the manager picks up the provider after it has
            // already started.
            assertTrue(waitUntil(2_000) { AgentState.phoneLat == 48.5 })
        } finally {
            gnss.stop()
        }
    }
}
