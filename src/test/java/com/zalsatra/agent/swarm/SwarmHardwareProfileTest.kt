/*
 * Checks that the agent's hardware profile follows what Robolectric's shadows report. Before
 * anything else runs, it stubs package features, two cameras, GNSS capabilities and a cellular
 * network with internet. It then starts the agent and the main activity against that stubbed
 * hardware. The profile is read twice against the same stubs: as JSON from the full status
 * endpoint, and as rendered text in the dashboard's hardware section.
 */
package com.zalsatra.agent.swarm

import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.GnssCapabilities
import android.location.GnssSignalType
import android.location.GnssStatus
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.MainActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SwarmHardwareProfileTest {
    /** The features, cameras, GNSS capabilities and network the phone reports make the hardware profile. */
    @Test
    fun profileFollowsReportedHardware() {
        val app = RuntimeEnvironment.getApplication()
        // Wi-Fi Aware is off and RTT is on, so the expected map below can tell the two flags
        // apart.
        shadowOf(app.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, false)
            setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true)
        }
        // Camera ids 0 and 1 have back and front lenses; the test expects one of each to make
        // has_dual_camera, has_front_camera and has_back_camera all true.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, chars)
        }
        // Measurements plus a single GPS signal type is the capability that the test expects to
        // yield has_dual_freq_gnss true and the DUAL-BAND dashboard lines.
        shadowOf(app.getSystemService(LocationManager::class.java)).setGnssCapabilities(GnssCapabilities.Builder()
            .setHasMeasurements(true)
            .setGnssSignalTypes(listOf(GnssSignalType.create(GnssStatus.CONSTELLATION_GPS, 1176.45e6, "Q")))
            .build())
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Marks the active network as cellular with internet, which the dashboard's Cellular line
        // must show as ONLINE.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        val agent = AgentTestKit.startAgent()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            // The !! calls fail the test with an NPE if the status JSON has no hardware_profile
            // object.
            val hw = Json.parseToJsonElement(AgentTestKit.http("GET", "/api/status/full").body).jsonObject["hardware_profile"]!!.jsonObject
            // The filter parses as (has_ prefix and not has_diag_access) or is_rooted, because &&
            // binds tighter than ||. The whole filtered map is compared as strings, so any extra
            // or absent has_ key fails.
            assertEquals(mapOf(
                "has_dual_camera" to "true", "has_front_camera" to "true", "has_back_camera" to "true",
                "has_dual_freq_gnss" to "true", "has_wifi_aware" to "false", "has_wifi_rtt" to "true", "is_rooted" to "false",
            ), hw.keys.filter { it.startsWith("has_") && it != "has_diag_access" || it == "is_rooted" }.associateWith { hw.str(it) })

            // Walks a fixed view tree: the content root's first child must be a ScrollView holding
            // a LinearLayout whose first child is the dashboard TextView. A different layout makes
            // these casts throw.
            val root = activity.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView
            val dashboard = ((root.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.toString()
            // Only text after the section 5 heading is searched, so matching lines elsewhere on
            // the dashboard don't count.
            val section5 = dashboard.substringAfter("5. HARDWARE CAPABILITIES MATRIX")
            for (line in listOf(
                "Optical Cameras    : ✅ DUAL CAM", "Wi-Fi Aware NAN    : ⚠️ Disabled by OEM", "Wi-Fi RTT (802.11mc: ✅ ENABLED",
                "Raw GNSS / DSP EW  : ✅ DUAL-BAND DSP ACTIVE", "Dual-Band L1+L5    : ✅ ENABLED", "Cellular 4G/5G     : ✅ ONLINE",
            )) assertTrue("$line not in\n$section5", section5.contains(line))
        } finally {
            // Runs in finally so a failed assertion still ends the activity's lifecycle and then
            // destroys the agent.
            activity.pause().stop().destroy()
            agent.destroy()
        }
    }
}
