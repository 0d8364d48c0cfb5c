package com.zalsatra.agent.swarm

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.vision.InferenceAccelerator
import java.io.File

/**
 * One-shot probe of the phone's hardware, run at agent start.
 *
 * The resulting [HardwareProfile] is published in AgentState, shown on the dashboard and in the
 * full status, and decides whether the swarm runs over Wi-Fi Aware (NAN) or Wi-Fi Direct.
 */
class SwarmHardwareDetector(
    private val context: Context
) {
    data class HardwareProfile(
        val deviceModel: String,
        val manufacturer: String,
        val aiChipName: String,
        val hasCamera: Boolean,
        val hasDualCamera: Boolean,      // Front FPV + rear nadir camera
        val hasFrontCamera: Boolean,
        val hasBackCamera: Boolean,
        val hasGps: Boolean,
        val hasRawGnssMeasurements: Boolean,
        val hasDualFreqGnss: Boolean,    // L1 + L5
        val hasWifiAware: Boolean,
        val hasWifiRtt: Boolean,
        val isCellularActive: Boolean,
        val isRooted: Boolean
    )

    companion object {
        private const val TAG = "swarm-hw"

        // Usual install locations of the su binary
        private val SU_PATHS = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/su/bin/su", "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
        )
    }

    fun detectCapabilities(): HardwareProfile {
        val pm = context.packageManager
        val facings = cameraFacings()
        val hasFront = facings.contains(CameraCharacteristics.LENS_FACING_FRONT)
        val hasBack = facings.contains(CameraCharacteristics.LENS_FACING_BACK)

        val profile = HardwareProfile(
            deviceModel = Build.MODEL ?: "",
            manufacturer = Build.MANUFACTURER ?: "",
            aiChipName = InferenceAccelerator.detectChipFamily(),
            hasCamera = facings.isNotEmpty(),
            hasDualCamera = hasFront && hasBack,
            hasFrontCamera = hasFront,
            hasBackCamera = hasBack,
            hasGps = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS),
            hasRawGnssMeasurements = hasRawGnssMeasurements(),
            hasDualFreqGnss = hasDualFreqGnss(),
            hasWifiAware = pm.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE),
            hasWifiRtt = pm.hasSystemFeature(PackageManager.FEATURE_WIFI_RTT),
            isCellularActive = isCellularActive(),
            isRooted = SU_PATHS.any { File(it).exists() }
        )
        LogStore.info(TAG, "Hardware profile: $profile")
        return profile
    }

    // LENS_FACING of every camera; empty when there is no camera service or the query fails
    private fun cameraFacings(): List<Int> = runCatching {
        val cm = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return@runCatching emptyList()
        cm.cameraIdList.mapNotNull { id -> cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) }
    }.getOrDefault(emptyList())

    // GnssCapabilities reports measurements from API 31; older releases rely on PhoneGnssManager
    // having already received a raw measurement event.
    private fun hasRawGnssMeasurements(): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return runCatching { lm.gnssCapabilities.hasMeasurements() }.getOrDefault(false)
        }
        return AgentState.phoneHasRawGnssMeasurements
    }

    // L5/E5a signal types (1160-1190 MHz) are listed from API 34; otherwise an L5 satellite must
    // already have been used in a fix.
    private fun hasDualFreqGnss(): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val l5SignalType = lm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            runCatching { lm.gnssCapabilities.gnssSignalTypes.any { it.carrierFrequencyHz in 1.16e9..1.19e9 } }
                .getOrDefault(false)
        return l5SignalType || AgentState.phoneL5Satellites > 0
    }

    // Same test as SwarmLteGateway: a cellular active network with internet capability
    private fun isCellularActive(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
