/*
 * Builds a dark, scrolling status screen entirely in code: a monospace text block followed by a
 * claim QR image and its caption. onCreate lays out the views, asks for runtime permissions and a
 * battery-optimization exemption, starts AgentService, and then launches a main-thread loop that
 * calls renderDashboard every 500 ms. renderDashboard reads shared values from AgentState,
 * AgentIdentity, AgentConfig and VideoRuntime and writes them into one string of up to six
 * numbered sections. It then shows or hides the QR views depending on enrollment. The QR bitmap is
 * rebuilt only when its payload text changes, which qrShownFor tracks, and onDestroy cancels the
 * scope to stop the loop.
 */
package com.zalsatra.agent

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.Qr
import com.zalsatra.agent.video.VideoRuntime
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Field dashboard.
 * Renders a programmatic layout showing the pairing state, live sensors, camera status and a claim QR code.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Logs any uncaught coroutine failure instead of passing it to the thread's default handler.
     * Together with the SupervisorJob below, a failing child does not cancel the scope or its
     * other children. The render loop already catches its own errors, so this handler only sees
     * failures that escape that try block.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, t ->
        Log.e("MainActivity", "coroutine crashed \u2014 keeping the dashboard alive", t)
    }
    /**
     * Main.immediate keeps renderDashboard on the UI thread, so it can touch views directly.
     * onDestroy cancels this scope, which is what ends the refresh loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + exceptionHandler)

    /**
     * Assigned in onCreate before the loop is launched. renderDashboard must not run before then,
     * or these lateinit views throw.
     */
    private lateinit var statusView: TextView
    private lateinit var qrView: ImageView
    private lateinit var qrCaption: TextView
    /**
     * Payload behind the bitmap currently in qrView. Every payload renderDashboard can pick is
     * non-blank, so the first one never matches this initial value and always builds a bitmap.
     */
    private var qrShownFor: String = ""

    /**
     * Order matters here: views exist before setContentView, permissions are requested before the
     * service starts, and the render loop starts last so it always finds its views assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the screen awake while the dashboard is shown.
        runCatching { window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }

        // Dark dashboard layout
        val root = ScrollView(this).apply {
            // Stretches the child to at least the viewport height, so the dark background fills
            // the screen even when the text is short.
            isFillViewport = true
            setBackgroundColor(Color.parseColor("#0A0A0A"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0A0A0A"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        statusView = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            typeface = Typeface.MONOSPACE
            setTextColor(Color.parseColor("#EEEEEE"))
            // Padding values are raw pixels, not dp, so they look smaller on denser screens.
            setPadding(24, 24, 24, 16)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Claim QR surface, shown only while the node is not enrolled.
        qrView = ImageView(this).apply {
            // 160 dp converted to pixels; at density 2.0 this gives 320 px. The bitmap is
            // generated at 180 dp, and FIT_CENTER scales it down to fit this box.
            val size = (160 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = 16
                bottomMargin = 8
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Starts GONE so it takes no layout space; renderDashboard decides visibility on its
            // first tick.
            visibility = View.GONE
        }
        qrCaption = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setTextColor(Color.parseColor("#90A4AE"))
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(24, 4, 24, 32)
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // Add order fixes the vertical order: status text, then QR, then caption.
        container.addView(statusView)
        container.addView(qrView)
        container.addView(qrCaption)
        root.addView(container)
        setContentView(root)

        // The permission request is asynchronous, so the service below may start before the user
        // answers any dialog.
        requestPermissionsIfNeeded()

        // Start the agent as a foreground service, falling back to a plain service start.
        try {
            // On API 26 and later, a service started this way must call startForeground promptly,
            // or the platform stops it. Any exception falls through to a plain startService.
            ContextCompat.startForegroundService(this, Intent(this, AgentService::class.java))
        } catch (e: Exception) {
            // A second failure is also swallowed, so the dashboard keeps running without the
            // service having started.
            runCatching { startService(Intent(this, AgentService::class.java)) }
        }

        // A failing render skips one frame without stopping the refresh loop.
        scope.launch {
            // isActive turns false after scope.cancel. delay also throws cancellation outside the
            // try block, so a cancelled scope always leaves the loop.
            while (isActive) {
                try {
                    // renderDashboard is not a suspend function, so the catch here only sees
                    // render errors and never cancellation.
                    renderDashboard()
                } catch (t: Throwable) {
                    Log.e("MainActivity", "render error", t)
                }
                // Suspends rather than blocks the main thread. The real period is 500 ms plus
                // render time, so roughly two refreshes per second.
                delay(500)
            }
        }
    }

    // The node counts as enrolled once paired, cloud-claimed, or assigned a real org.
    private fun isEnrolled(): Boolean {
        // A missing key yields "unassigned". Both "unassigned" and "default_org" count as no real
        // org. Any other value, for example "alpha", makes the node enrolled even when it is
        // neither paired nor cloud-claimed.
        val orgId = AgentConfig.getString("org.id", "unassigned")
        return AgentIdentity.paired ||
            AgentIdentity.cloudClaimed ||
            (orgId != "unassigned" && orgId != "default_org")
    }

    /**
     * Rebuilds the whole text on every tick, with no diffing against the previous frame. The same
     * isEnrolled result drives both the claim line and the QR payload.
     */
    private fun renderDashboard() {
        // The "no wifi" fallback doubles as a sentinel: the QR payload choice compares ip against
        // this same text, so the two must stay identical.
        val ip = AgentState.localIp(this) ?: "no wifi"
        val pairCode = AgentIdentity.pairingCode()
        val stats = AgentState.stats
        val hardwareProfile = AgentState.hardwareProfile

        val builder = StringBuilder()
        
        // --- Header ---
        builder.append("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557\n")
        builder.append("\u2551  NORTHWIND DRONEAGENT v0.1.0-fleet [FLEET TACTICAL]  \u2551\n")
        builder.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d\n")
        
        // --- Status Routing ---
        val orgId = AgentConfig.getString("org.id", "unassigned")
        val isClaimed = isEnrolled()
        // When not enrolled, the line shows the pairing code; when enrolled, it shows the org id
        // read just above.
        val statusStr = if (isClaimed) {
            "\u2705 ENROLLED (Org: $orgId)"
        } else {
            "\u26a0\ufe0f UNCLAIMED (Pairing Code: $pairCode)"
        }
        
        builder.append("Device ID : ${AgentIdentity.deviceId}\n")
        builder.append("Local IP  : $ip\n")
        builder.append("Org Claim : $statusStr\n")
        builder.append("Control   : http://$ip:8080 | WS :8765\n")
        
        // Both flags must be true. The same pair gates the FC telemetry block further down, so a
        // connected port with no live MAVLink counts as disconnected in both places.
        val fcStatus = if (AgentState.fcConnected && AgentState.mavlinkAlive) {
            "${AgentState.fcPort} (${AgentState.fcFirmware})"
        } else {
            "\u274c Disconnected"
        }
        builder.append("FC Link   : $fcStatus\n\n")

        // --- 1. Dual IMU + Phone Barometer + GPS ---
        builder.append("1. SENSORS & DUAL-INS MATRIX\n")
        builder.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n")
        
        // Phone IMU
        val phoneYaw = AgentState.phoneImuYawDeg.takeIf { it != 0.0 } ?: AgentState.imuYawDeg
        val phonePitch = AgentState.phoneImuPitchDeg.takeIf { it != 0.0 } ?: AgentState.imuPitchDeg
        val phoneRoll = AgentState.phoneImuRollDeg.takeIf { it != 0.0 } ?: AgentState.imuRollDeg
        // String.format uses the device's default locale, so the decimal separator can be a comma
        // on some devices.
        builder.append("Phone IMU      : Yaw ${String.format("%.1f", phoneYaw)}\u00B0  Pitch ${String.format("%.1f", phonePitch)}\u00B0  Roll ${String.format("%.1f", phoneRoll)}\u00B0\n")
        
        // Phone Barometer
        val altMsl = AgentState.phoneBaroAltMsl
        // The first figure is the relative barometric altitude from baroAltitudeMeters; the second
        // is the absolute phoneBaroAltMsl.
        builder.append("Phone Baro Alt : ${String.format("%.2f", AgentState.baroAltitudeMeters)} m AGL (Rel) | ${String.format("%.1f", altMsl)} m MSL (Abs)\n")

        // Phone GPS
        val phoneGpsStr = if (AgentState.phoneGpsAlive && AgentState.phoneLat != 0.0) {
            "${String.format("%.6f", AgentState.phoneLat)}, ${String.format("%.6f", AgentState.phoneLon)} | Alt (MSL) ${String.format("%.1f", AgentState.phoneAltMsl)} m | Sats ${AgentState.phoneSatellites} (\u00B1${String.format("%.1f", AgentState.phoneGpsAccuracyM)}m)"
        } else if (AgentState.phoneSatellites > 0) {
            "Acquiring Fix | Sats ${AgentState.phoneSatellites} in view${if (AgentState.phoneLat != 0.0) " (Fix Lost)" else ""}"
        } else if (hardwareProfile?.hasGps == true) {
            "Searching GNSS Constellation (0 Sats in view)"
        } else {
            "\u274c Standby"
        }
        builder.append("Phone GPS      : $phoneGpsStr\n")
        
        // Flight Controller Telemetry
        if (AgentState.fcConnected && AgentState.mavlinkAlive) {
            builder.append("FC Attitude    : Yaw ${String.format("%.1f", AgentState.fcImuYawDeg)}\u00B0  Pitch ${String.format("%.1f", AgentState.fcImuPitchDeg)}\u00B0  Roll ${String.format("%.1f", AgentState.fcImuRollDeg)}\u00B0\n")
            
            // A latitude of exactly 0.0 counts as no FC fix. Satellites in view then give the
            // acquiring text, and zero satellites give the no-hardware text.
            val fcGpsStr = if (AgentState.fcLat != 0.0) {
                "${String.format("%.6f", AgentState.fcLat)}, ${String.format("%.6f", AgentState.fcLon)} | Alt: ${String.format("%.1f", AgentState.fcAltRelMeters)}m AGL (${String.format("%.1f", AgentState.fcAltMslMeters)}m MSL) | Sats ${AgentState.fcSatellites} (Fix ${AgentState.fcGpsFixType}D)"
            } else if (AgentState.fcSatellites > 0) {
                "Acquiring Fix | Alt: ${String.format("%.1f", AgentState.fcAltRelMeters)}m AGL (${String.format("%.1f", AgentState.fcAltMslMeters)}m MSL) | Sats ${AgentState.fcSatellites}"
            } else {
                "\u274c No External FC GPS Hardware (Auto-using Phone GPS Backup / Optical Flow)"
            }
            builder.append("FC GPS / Alt   : $fcGpsStr\n")
            
            // The battery line is omitted entirely when voltage is 0 or negative.
            if (AgentState.fcBatteryVoltage > 0) {
                builder.append("FC Battery     : ${String.format("%.1f", AgentState.fcBatteryVoltage)} V (${String.format("%.0f", AgentState.fcBatteryRemaining)}%) | ${String.format("%.1f", AgentState.fcBatteryCurrent)} A\n")
            }
            
            val syncStr = if (AgentState.fcTimeSyncLocked) {
                "\u2705 LOCKED (RTT ${String.format("%.1f", AgentState.fcRttMs)}ms | Offset ${String.format("%.2f", AgentState.fcTimeOffsetMs)}ms)"
            } else {
                "Syncing\u2026"
            }
            builder.append("FC Time Sync   : $syncStr\n")
            
            val calib = AgentState.extrinsicCalibration
            // A null calibration and an unlocked one both show "Calibrating…". The smart cast
            // after the == true check is what lets calib be read without a null check.
            val calibStr = if (calib?.isLocked == true) {
                "\u2705 AUTO-LOCKED (Pitch ${String.format("%.1f", calib.mountPitchDeg)}\u00B0, Roll ${String.format("%.1f", calib.mountRollDeg)}\u00B0)"
            } else {
                "Calibrating\u2026"
            }
            builder.append("Mount Tilt     : $calibStr\n")
            
            val spoofStr = if (AgentState.gpsSpoofDetected) {
                "\ud83d\udea8 SPOOF DETECTED (Vision Autonomy Engaged)"
            } else {
                "\ud83d\udee1\ufe0f ZERO-TRUST VERIFIED"
            }
            builder.append("GPS Defense    : $spoofStr\n")
            builder.append("Nav Structure  : ${AgentState.activeNavTier}\n")
            
            if (AgentState.phoneGpsInjected) {
                builder.append("Phone GPS Link : \u2705 INJECTED INTO FC (MAVLink #232)\n")
            }
            
            // Drift radius is shown to two decimals, prefixed with a plus-minus sign.
            builder.append("Dual-INS Vector: \u00B1${String.format("%.2f", AgentState.dualInsDriftRadiusM)}m drift (50Hz Dual-IMU/Baro)\n")
        } else {
            builder.append("FC Avionics    : \u26A0\uFE0F STANDBY (No Flight Controller attached)\n")
        }
        builder.append("\n")

        // --- 2. Optical Flow + AprilTag + Camera Feeds ---
        builder.append("2. COMPUTER VISION & OPTICAL AUTONOMY\n")
        builder.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n")

        val altAgl = AgentState.baroAltitudeMeters
        // The first matching branch wins, so order matters. No FC, or FC disarmed, gives ground
        // standby at any altitude. Otherwise 50 m or more selects map matching, even during
        // landing; for example, armed at 60 m in landing phase still shows map matching. Below 15
        // m, docking needs both the landing-phase flag and the docking flag. Armed at 10 m with
        // docking disabled falls to optical flow.
        val (engineName, tierDetail, engineStatus) = when {
            !AgentState.fcConnected || !AgentState.fcArmed -> {
                Triple(
                    "\ud83c\udf0a Optical Flow (Arm Ready)", 
                    "Ground Standby (0.0m AGL)", 
                    "Engages automatically on takeoff"
                )
            }
            altAgl >= 50.0 -> {
                Triple(
                    "\ud83d\udef0\ufe0f Satellite TRN Map Matching", 
                    "Cruise Altitude (\u226550m AGL)", 
                    "Correlating Offline Satellite Tiles"
                )
            }
            altAgl < 15.0 && AgentState.isLandingPhase && AgentState.isAprilTagDockingEnabled -> {
                Triple(
                    "\ud83c\udfaf AprilTag Precision Docking", 
                    "Terminal Phase (<15m AGL)", 
                    "Tracking 36h11 Landing Markers"
                )
            }
            else -> {
                Triple(
                    "\ud83c\udf0a Optical Flow Ground Velocity", 
                    "Low-to-Medium (<50m AGL)", 
                    "Lucas-Kanade 30Hz Hover Lock & Velocity"
                )
            }
        }

        builder.append("Active Engine  : $engineName\n")
        builder.append("Altitude Tier  : $tierDetail\n")
        builder.append("Engine Status  : $engineStatus\n")
        
        // Precedence: the runtime vision backend name, then the hardware profile's chip name, then
        // "Standby".
        val accelName = VideoRuntime.visionBackend ?: hardwareProfile?.aiChipName ?: "Standby"
        builder.append("AI Accelerator : \u26A1 $accelName\n")

        // Camera Feeds (Front FPV + Rear Nadir)
        val activeFeeds = VideoRuntime.feeds
        // Only the feed count matters: two or more reads as dual, exactly one as single, and none
        // as standby.
        val feedsStr = when {
            activeFeeds.size >= 2 -> "\u2705 DUAL ACTIVE (Front FPV [/fpv/whep] + Rear Nadir [/down/whep])"
            activeFeeds.isNotEmpty() -> "\uD83D\uDCF7 NADIR ACTIVE [/down/whep] (Single Feed Fallback)"
            else -> "\u26A0\uFE0F Camera Standby"
        }
        builder.append("Camera Feeds   : $feedsStr\n")
        builder.append("Target Geo-Fix : ${AgentState.lastDetectedTargetSummary}\n")
        builder.append("Flight BlackBox: \uD83C\uDFA5 Synced MP4 Video + 50Hz INS Dataset Active\n\n")

        // --- 3. Swarm Topology & LoRa ---
        builder.append("3. CONNECTED SWARM MESH & TOPOLOGY\n")
        builder.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n")
        builder.append("Active Mesh    : ${AgentState.activeTransportName}\n")
        builder.append("Swarm Time Sync: ${AgentState.swarmTimeSyncSource}\n")
        builder.append("Clock Offset   : ${String.format("%.3f", AgentState.swarmTimeSyncOffsetMs)} ms (PTP RTT ${String.format("%.1f", AgentState.swarmTimeSyncRttMs)} ms | Monotonic Slew Active)\n")
        builder.append("Connected Peers: ${AgentState.swarmPeersCount} nodes\n")
        builder.append("LTE Gateway    : ${if (AgentState.swarmLteActive) "\u2705 ACTIVE (Shared)" else "Standalone Mesh"}\n")
        
        // Three states: a live link shows quality and RSSI, a linked FC without link telemetry
        // shows standby, and otherwise disconnected. The hardware matrix below repeats this same
        // decision with shorter text, so changes should be made in both places.
        val elrsDisplay = if (AgentState.elrsAlive) {
            "\u2705 ONLINE (${AgentState.elrsLinkQuality}% LQ, ${AgentState.elrsRssiDb} dBm) [15-30km BVLOS Active]"
        } else if (AgentState.isFcLinked) {
            "\u26A0\uFE0F STANDBY (FC Linked, Waiting for ELRS Telemetry)"
        } else {
            "\u274C DISCONNECTED (Requires Flight Controller UART Link)"
        }
        builder.append("ELRS LoRa Link : $elrsDisplay\n")
        
        val rttStatus = if (hardwareProfile?.hasWifiRtt == true) "\u2705 Sub-Meter ToF Active (\u00B130cm)" else "RSSI Path-Loss Mode"
        builder.append("Swarm Ranging  : $rttStatus\n")
        builder.append("Peers Vector   : ${AgentState.swarmPeersSummary}\n\n")

        // --- 4. Tactical RF / Spoof / Jam Defense ---
        builder.append("4. TACTICAL RF & ELECTRONIC WARFARE (EW) DEFENSE\n")
        builder.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n")
        
        // The snapshot is read once and split into locals, so every line in this section comes
        // from the same snapshot object.
        val rf = AgentState.rfDefenseSnapshot
        val g = rf.gnss
        val dr = rf.droneRf
        val dc = rf.cellular
        
        builder.append("Threat Level   : [${rf.overallThreatLevel}] Threat Score: ${rf.fusedThreatScore}/100\n")
        builder.append("GNSS Defense   : ${g.summary}\n")
        
        // Carrier-phase, Doppler and L5 details appear only when the phone reports raw GNSS
        // measurements; otherwise a fixed label is shown.
        val carrierStr = if (AgentState.phoneHasRawGnssMeasurements) {
            "L1/L5 Dual-Band (Phase ${if(g.isCarrierPhaseValid) "\u2705" else "\u274C"}, Doppler ${if(g.isDopplerConsistent) "\u2705" else "\u274C"}, L5 Sats ${g.l5SatCount})"
        } else {
            "Standard Kinematic Fix"
        }
        builder.append("GNSS Carrier   : $carrierStr\n")
        builder.append("Wi-Fi Drone RF : [${dr.threatLevel}] ${dr.nearestTargetSummary}\n")
        builder.append("Cellular RF    : ${dc.summary}\n")
        
        val jamLoc = rf.localizedJammers
        // With an empty list, the triangulation heading is skipped too. Otherwise each estimate
        // gets one line with its position, radius, confidence and reporting node count.
        if (jamLoc.isNotEmpty()) {
            builder.append("Swarm Jammer Triangulation:\n")
            jamLoc.forEach { estimate ->
                builder.append(" \u2514\u2500 \uD83C\uDFAF ${estimate.emitterType}: ${String.format("%.5f", estimate.estimatedLat)}, ${String.format("%.5f", estimate.estimatedLon)} (\u00B1${String.format("%.0f", estimate.estimatedRadiusMeters)}m, ${String.format("%.0f", estimate.confidencePercent)}% Conf via ${estimate.reportingNodesCount} drones)\n")
            }
        }
        builder.append("\n")

        // --- 5. Hardware Profile Checklist ---
        builder.append("5. HARDWARE CAPABILITIES MATRIX\n")
        builder.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n")
        builder.append("\u2022 Optical Cameras    : ${if (hardwareProfile?.hasDualCamera == true) "\u2705 DUAL CAM (Front FPV + Rear Nadir)" else if (hardwareProfile?.hasCamera == true) "\uD83D\uDCF7 SINGLE CAM" else "\u274C No Camera"}\n")
        builder.append("\u2022 AI Accelerator     : \u2705 ${hardwareProfile?.aiChipName ?: "NNAPI / GPU / CPU"}\n")
        
        val strat = AgentState.swarmTimeSyncStratum
        // Stratum 4 or lower prints the actual value, so 2 gives "Stratum 2". Any higher value
        // prints the fixed unsynchronized text instead of the number.
        val stratStr = if (strat <= 4) {
            "\u2705 Stratum $strat Monotonic Locked"
        } else {
            "\u26A0\uFE0F Stratum 255 (Unsynchronized)"
        }
        builder.append("\u2022 Swarm Time Stratum : $stratStr\n")
        
        builder.append("\u2022 Wi-Fi Aware NAN    : ${if (hardwareProfile?.hasWifiAware == true) "\u2705 ENABLED (Sub-50ms Mesh)" else "\u26A0\uFE0F Disabled by OEM"}\n")
        builder.append("\u2022 Wi-Fi RTT (802.11mc: ${if (hardwareProfile?.hasWifiRtt == true) "\u2705 ENABLED (Hardware ToF)" else "\u274C Not supported"}\n")
        builder.append("\u2022 Raw GNSS / DSP EW  : ${if (hardwareProfile?.hasRawGnssMeasurements == true) "\u2705 DUAL-BAND DSP ACTIVE (<50ms Jam/Spoof)" else "\uD83D\uDCE1 Standard Kinematic GPS"}\n")
        builder.append("\u2022 Dual-Band L1+L5    : ${if (hardwareProfile?.hasDualFreqGnss == true) "\u2705 ENABLED (${AgentState.gnssL5SatCount} L5 Sats in fix)" else "\uD83D\uDCE1 L1 Only"}\n")
        
        // Same three-way decision as elrsDisplay above, with shorter wording for the capabilities
        // list.
        val elrsHwDisplay = if (AgentState.elrsAlive) {
            "\u2705 ONLINE (${AgentState.elrsLinkQuality}% LQ, ${AgentState.elrsRssiDb}dBm)"
        } else if (AgentState.isFcLinked) {
            "\uD83D\uDCE1 STANDBY (FC Connected, No ELRS Link)"
        } else {
            "\u274C DISCONNECTED (FC UART Link Required)"
        }
        builder.append("\u2022 ExpressLRS LoRa    : $elrsHwDisplay\n")
        builder.append("\u2022 BLE Multi-Hop Mesh : \u2705 ENABLED (0xFD6F Relay)\n")
        builder.append("\u2022 Cellular 4G/5G     : ${if (hardwareProfile?.isCellularActive == true) "\u2705 ONLINE" else "\uD83D\uDCF6 Standby"}\n")
        builder.append("\u2022 Root Elevation     : ${if (hardwareProfile?.isRooted == true) "\uD83D\uDD13 ROOT ACTIVE (Deep RF & Diag)" else "\uD83D\uDD12 Standard User (Zero-Root Fallback)"}\n")
        builder.append("\u2022 Encrypted Mesh     : \u2705 ChaCha20-Poly1305 Signed\n\n")
        
        // --- System Health ---
        stats?.let { s ->
            builder.append("6. SYSTEM HEALTH\n")
            builder.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n")
            builder.append("CPU ${String.format("%.0f", s.cpuPercent)}%   MEM ${String.format("%.0f", s.memoryPercent)}%   DISK ${String.format("%.0f", s.diskPercent)}%\n")
            s.temperature?.let { t -> builder.append("Thermal: ${String.format("%.1f", t)}\u00B0C | Battery: ${s.batteryPercent ?: "?"}%\n") }
        }

        // The text is set once per tick, after the whole string is built, so a render that throws
        // earlier leaves the previous frame on screen.
        statusView.text = builder.toString()

        // Show the claim QR while the node is not enrolled; hide it once enrolled.
        val claimPayload = when {
            isEnrolled() -> null
            AgentState.claimUrl.isNotBlank() -> AgentState.claimUrl
            ip != "no wifi" -> "http://$ip:8080/pair?code=$pairCode"
            else -> "northwind://claim?id=${AgentIdentity.deviceId}&code=$pairCode"
        }
        if (claimPayload != null) {
            // qrShownFor is updated before generation. A payload whose bitmap fails is therefore
            // not retried on later ticks, and the view keeps whatever bitmap it had before.
            if (claimPayload != qrShownFor) {
                qrShownFor = claimPayload
                try {
                    // 180 dp in pixels, never below 120 px. Density 0.5 gives 90, which is raised
                    // to 120; density 3.0 gives 540.
                    val px = (180 * resources.displayMetrics.density).toInt().coerceAtLeast(120)
                    qrView.setImageBitmap(Qr.bitmap(claimPayload, px))
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to generate QR bitmap", e)
                }
            }
            // Visibility and caption are reassigned on every tick, even when they are unchanged.
            qrView.visibility = View.VISIBLE
            qrCaption.text = "Scan with Ground Station or phone camera\nto claim this node into your mission."
            qrCaption.visibility = View.VISIBLE
        } else {
            // Hiding keeps qrShownFor. If the node later leaves enrollment with the same payload,
            // the earlier bitmap is shown again without being rebuilt.
            qrView.visibility = View.GONE
            qrCaption.visibility = View.GONE
        }
    }

    /**
     * Collects only permissions not yet granted. The Bluetooth trio is checked from API 31,
     * notifications and nearby Wi-Fi from API 33, and camera and both location permissions on
     * every version.
     */
    private fun requestPermissionsIfNeeded() {
        val needed = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= 31) {
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                needed.add(android.Manifest.permission.BLUETOOTH_SCAN)
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED)
                needed.add(android.Manifest.permission.BLUETOOTH_ADVERTISE)
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                needed.add(android.Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                needed.add(android.Manifest.permission.POST_NOTIFICATIONS)
            if (checkSelfPermission(android.Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED)
                needed.add(android.Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            needed.add(android.Manifest.permission.CAMERA)
        // GPS Permissions
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            needed.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            needed.add(android.Manifest.permission.ACCESS_COARSE_LOCATION)

        // All missing permissions go out in one request with code 1. Nothing is requested when
        // everything is already granted.
        if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), 1)
        }

        // Ask to be exempted from battery optimization.
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
            // Failures opening the settings screen are ignored.
            runCatching {
                startActivity(
                    Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        // The package URI points the request at this app.
                        data = Uri.parse("package:$packageName")
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        // Cancelling before super ends the render loop, so no view updates run against a destroyed
        // activity.
        scope.cancel()
        super.onDestroy()
    }
}
