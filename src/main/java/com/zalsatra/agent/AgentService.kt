/*
 * Runs the whole agent as a long-lived foreground Android service. onCreate promotes the service
 * to the foreground, takes a partial wake lock and builds every subsystem around one shared
 * MavlinkRouter and one supervisor coroutine scope. It then wires the swarm mesh to its bearers
 * and routing helpers through property assignments, starts each component and records it as
 * running in ServiceRegistry, whose restart lambdas come from registerServices. The camera stack
 * starts only through maybeStartVideo, which is reached from onCreate, onStartCommand and config
 * changes and is guarded by videoStarted. onDestroy stops components, releases the wake lock and
 * cancels the scope.
 */
package com.zalsatra.agent

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.zalsatra.agent.cloud.CloudRelay
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ServiceRegistry
import com.zalsatra.agent.core.SystemStats
import com.zalsatra.agent.core.ThermalThrottlingManager
import com.zalsatra.agent.fc.AutoExtrinsicCalibrationEngine
import com.zalsatra.agent.fc.AutonomousNavDecisionEngine
import com.zalsatra.agent.fc.DualInsDeadReckoningEngine
import com.zalsatra.agent.fc.FcLinkManager
import com.zalsatra.agent.fc.FcTimeSyncEngine
import com.zalsatra.agent.fc.FlightDataRecorder
import com.zalsatra.agent.fc.GpsSpoofDetector
import com.zalsatra.agent.fc.ImuFaultDetectorAndFailover
import com.zalsatra.agent.fc.PhoneGnssManager
import com.zalsatra.agent.fc.PhoneGpsInjector
import com.zalsatra.agent.http.ControlServer
import com.zalsatra.agent.mdns.MdnsAdvertiser
import com.zalsatra.agent.ota.OtaManager
import com.zalsatra.agent.rf.RfDefenseManager
import com.zalsatra.agent.router.MavlinkRouter
import com.zalsatra.agent.router.MavlinkWsServer
import com.zalsatra.agent.swarm.SwarmBleMeshManager
import com.zalsatra.agent.swarm.SwarmElrsManager
import com.zalsatra.agent.swarm.SwarmHardwareDetector
import com.zalsatra.agent.swarm.SwarmLteGateway
import com.zalsatra.agent.swarm.SwarmMeshRouter
import com.zalsatra.agent.swarm.SwarmNanManager
import com.zalsatra.agent.swarm.SwarmRangingEngine
import com.zalsatra.agent.swarm.SwarmSecurityManager
import com.zalsatra.agent.swarm.SwarmWifiBearer
import com.zalsatra.agent.swarm.SwarmWifiP2pManager
import com.zalsatra.agent.swarm.compute.SwarmComputeEngine
import com.zalsatra.agent.swarm.routing.SwarmDijkstraRouter
import com.zalsatra.agent.swarm.routing.SwarmLinkGovernor
import com.zalsatra.agent.swarm.routing.SwarmLinkStateAnnouncement
import com.zalsatra.agent.swarm.telemetry.SwarmTelemetryBatcher
import com.zalsatra.agent.swarm.time.SwarmTimeSyncEngine
import com.zalsatra.agent.video.LocalVideoRecorder
import com.zalsatra.agent.video.VideoPipeline
import com.zalsatra.agent.video.VideoRuntime
import com.zalsatra.agent.video.WhepServer
import com.zalsatra.agent.video.WhipPublisher
import com.zalsatra.agent.vision.MapMatchingEngine
import com.zalsatra.agent.vision.OpticalFlowEngine
import com.zalsatra.agent.vision.PrecisionLandingEngine
import com.zalsatra.agent.vision.VioEngine
import com.zalsatra.agent.vision.VisionEngine
import com.zalsatra.agent.vision.VisionModeManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import org.tensorflow.lite.Interpreter

/**
 * Top-level foreground service: the whole agent lives inside this process.
 * Owns the control API (:8080), MAVLink router (:8765) and cloud relay,
 * registers restartable capabilities in [ServiceRegistry], and gates the video
 * stack behind a confirmed camera permission so a denial never crashes the service.
 */
class AgentService : Service() {

    /**
     * SupervisorJob keeps a failure in one launched coroutine, such as the video start or the
     * stats loop, from cancelling its siblings. Dispatchers.Default keeps that work off the main
     * thread. The scope is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Acquired in onCreate and held until onDestroy releases it. It is nullable so the release
     * there can use a safe call.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * This single router instance is passed to the flight-controller link, the time sync, the
     * vision estimators, the control and WebSocket servers, the cloud relay and the swarm
     * components, so they all share one MAVLink hub.
     */
    private lateinit var router: MavlinkRouter
    internal lateinit var fcLink: FcLinkManager
    private lateinit var video: VideoPipeline
    private lateinit var recorder: LocalVideoRecorder
    private lateinit var thermalGovernor: ThermalThrottlingManager
    private lateinit var opticalFlow: OpticalFlowEngine
    private lateinit var mapMatching: MapMatchingEngine
    private lateinit var precisionLanding: PrecisionLandingEngine
    private lateinit var vio: VioEngine
    private lateinit var visionManager: VisionModeManager
    private lateinit var whep: WhepServer
    private lateinit var whip: WhipPublisher
    private lateinit var controlServer: ControlServer
    private lateinit var wsServer: MavlinkWsServer
    private lateinit var mdns: MdnsAdvertiser
    internal lateinit var cloud: CloudRelay
    internal lateinit var ota: OtaManager

    /**
     * The FPV and downward vision engines share [visionInterpreterLock] so their
     * interpreters are never used concurrently.
     */
    private var sharedVisionInterpreter: Interpreter? = null
    /**
     * The same monitor object is passed to both VisionEngine instances, so the fpv and down
     * engines serialise their model runs against each other.
     */
    private val visionInterpreterLock = Any()
    private lateinit var visionFpv: VisionEngine
    private lateinit var visionDown: VisionEngine

    private lateinit var timeSync: FcTimeSyncEngine

    private lateinit var swarmSecurity: SwarmSecurityManager
    private lateinit var swarmMesh: SwarmMeshRouter
    private lateinit var swarmRanging: SwarmRangingEngine
    private lateinit var swarmLteGateway: SwarmLteGateway
    private lateinit var swarmWifiBearer: SwarmWifiBearer
    private lateinit var swarmBle: SwarmBleMeshManager
    private lateinit var swarmP2p: SwarmWifiP2pManager
    private lateinit var swarmNan: SwarmNanManager
    private lateinit var swarmElrs: SwarmElrsManager
    private lateinit var swarmDijkstra: SwarmDijkstraRouter
    private lateinit var swarmGovernor: SwarmLinkGovernor
    private lateinit var swarmTelemetryBatcher: SwarmTelemetryBatcher
    private lateinit var swarmCompute: SwarmComputeEngine
    private lateinit var swarmTimeSync: SwarmTimeSyncEngine

    // ── Advanced autonomous orchestration modules ──────────────────────────
    private lateinit var extrinsicCalib: AutoExtrinsicCalibrationEngine
    private lateinit var imuFaultDetector: ImuFaultDetectorAndFailover
    private lateinit var gpsSpoofDetector: GpsSpoofDetector
    private lateinit var dualIns: DualInsDeadReckoningEngine
    private lateinit var phoneGnss: PhoneGnssManager
    private lateinit var phoneGpsInjector: PhoneGpsInjector
    private lateinit var navDecision: AutonomousNavDecisionEngine
    private lateinit var rfDefense: RfDefenseManager

    // ── Black-box flight data recorder ─────────────────────────────────────
    private lateinit var flightDataRecorder: FlightDataRecorder

    /**
     * Volatile because it is written from a background coroutine (reset when the video start
     * fails) and read from main-thread callbacks and config-handling coroutines. It becomes true
     * as soon as the permission check passes, before video.start has finished.
     */
    @Volatile
    private var videoStarted = false

    /**
     * Construction order matters: the router, video pipeline and recorder must exist before the
     * components that take them as constructor arguments. The swarm mesh is built before its
     * bearers, so the links between them are assigned afterwards.
     */
    override fun onCreate() {
        super.onCreate()
        // Promotes the service first, because a service started with startForegroundService must
        // call startForeground promptly, before the long construction below.
        startForegroundCompat()

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off. It is acquired with no
        // timeout, so it stays held until onDestroy releases it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalsatra:agent").apply {
            acquire()
        }

        // Phone GNSS starts immediately and independently of the other components. It is not
        // registered in ServiceRegistry, and it is stopped in onDestroy.
        phoneGnss = PhoneGnssManager(this).apply { start() }

        thermalGovernor = ThermalThrottlingManager(this, scope)
        router = MavlinkRouter()
        video = VideoPipeline(this)
        recorder = LocalVideoRecorder(this)
        flightDataRecorder = FlightDataRecorder(this, scope, router, recorder, video)
        timeSync = FcTimeSyncEngine(scope, router)
        extrinsicCalib = AutoExtrinsicCalibrationEngine(scope)
        imuFaultDetector = ImuFaultDetectorAndFailover(scope)
        // The time sync engine is attached to the router's telemetry before fcLink is created and
        // started, so the engine is already in place when the link begins.
        router.telemetry.timeSyncEngine = timeSync
        fcLink = FcLinkManager(this, scope, router)
        ota = OtaManager(this, scope)

        opticalFlow = OpticalFlowEngine(router)
        mapMatching = MapMatchingEngine(this)
        precisionLanding = PrecisionLandingEngine(router)
        vio = VioEngine(this, router)

        // Both engines get visionInterpreterLock, which keeps model inference for the two camera
        // roles from running at the same time.
        visionFpv = VisionEngine(this, "fpv", interpreterLock = visionInterpreterLock)
        visionDown = VisionEngine(this, "down", interpreterLock = visionInterpreterLock)

        // The mode manager receives both vision engines, every vision-based estimator, the
        // recorder and the thermal governor, so it is the one place that coordinates camera-driven
        // processing.
        visionManager = VisionModeManager(
            this, router, video, visionFpv, visionDown, recorder,
            opticalFlow, mapMatching, precisionLanding, vio, scope, thermalGovernor,
        )

        whep = WhepServer(video)
        whip = WhipPublisher(video)
        controlServer = ControlServer(this, router, fcLink, ota, visionFpv, video)
        wsServer = MavlinkWsServer(router)
        mdns = MdnsAdvertiser(this)
        // The cloud relay gets the WHIP publisher and the pipeline, which lets it publish video as
        // well as relay MAVLink.
        cloud = CloudRelay(this, scope, router, whip, video)

        swarmSecurity = SwarmSecurityManager(this)
        swarmMesh = SwarmMeshRouter(this, scope, router, swarmSecurity)
        swarmRanging = SwarmRangingEngine(this, scope, swarmSecurity, swarmMesh)
        swarmLteGateway = SwarmLteGateway(this, scope, router, swarmMesh, swarmSecurity)
        swarmWifiBearer = SwarmWifiBearer(this, scope, swarmSecurity, swarmMesh)
        // The P2P manager is taken from the Wi-Fi bearer, so the instance started below is the one
        // the bearer owns. NAN falls back to a newly built manager when the bearer exposes none.
        swarmP2p = swarmWifiBearer.p2pManager
        swarmNan = swarmWifiBearer.nanManager ?: SwarmNanManager(this, scope, swarmSecurity, swarmMesh)

        swarmBle = SwarmBleMeshManager(this, scope, swarmSecurity, swarmMesh, swarmRanging)

        // ELRS is started at construction, unlike the other swarm components that start after
        // registerServices. It has no markRunning entry here.
        swarmElrs = SwarmElrsManager(this, scope, router, fcLink, swarmSecurity).apply { start() }

        // These back-references are assigned only after every bearer exists, and before
        // swarmMesh.start runs.
        swarmMesh.lteGateway = swarmLteGateway
        swarmMesh.elrsManager = swarmElrs
        swarmMesh.wifiBearer = swarmWifiBearer
        cloud.meshRouter = swarmMesh
        
        // Wire topology & gateway managers
        swarmDijkstra = SwarmDijkstraRouter(scope)
        swarmMesh.dijkstraRouter = swarmDijkstra
        
        swarmGovernor = SwarmLinkGovernor(scope)
        swarmMesh.linkGovernor = swarmGovernor
        
        swarmTelemetryBatcher = SwarmTelemetryBatcher(scope, swarmSecurity)
        swarmMesh.telemetryBatcher = swarmTelemetryBatcher
        
        // The LTE gateway is given the same Dijkstra router and telemetry batcher instances as the
        // mesh, so both share routing state and batching.
        swarmLteGateway.dijkstraRouter = swarmDijkstra
        swarmLteGateway.telemetryBatcher = swarmTelemetryBatcher

        swarmCompute = SwarmComputeEngine(scope)
        swarmMesh.computeEngine = swarmCompute

        swarmTimeSync = SwarmTimeSyncEngine(scope, swarmMesh)
        swarmMesh.timeSyncEngine = swarmTimeSync
        swarmBle.timeSyncEngine = swarmTimeSync

        // Probes the device once. The profile is published in AgentState and decides below whether
        // NAN or P2P is started.
        val hwDetector = SwarmHardwareDetector(this)
        val hwProfile = hwDetector.detectCapabilities()
        AgentState.hardwareProfile = hwProfile
        AgentState.isRooted = hwProfile.isRooted

        // Registers the names and restart lambdas before any component is started or marked
        // running under those names.
        registerServices()
        controlServer.start()
        wsServer.start()
        fcLink.start()
        mdns.start()
        cloud.start()
        
        // Boot the Multi-Bearer Swarm Mesh
        swarmMesh.start()
        // Each start call is followed by markRunning with the exact name used in registerServices.
        ServiceRegistry.markRunning("zalsatra-swarm-mesh")
        
        swarmRanging.start()
        ServiceRegistry.markRunning("zalsatra-swarm-ranging")

        swarmLteGateway.start()
        ServiceRegistry.markRunning("zalsatra-swarm-lte-gateway")

        // Start Wi-Fi Bearer
        swarmWifiBearer.start()
        ServiceRegistry.markRunning("zalsatra-swarm-wifi-bearer")
        
        // Start orchestration components
        swarmTelemetryBatcher.start()
        ServiceRegistry.markRunning("zalsatra-swarm-telemetry-batcher")
        
        // The governor is given a send callback that forwards each packet through the mesh with
        // its type, payload and destination id.
        swarmGovernor.start { packet ->
            swarmMesh.send(packet.type, packet.payload, packet.destinationId)
        }
        ServiceRegistry.markRunning("zalsatra-swarm-governor")
        
        swarmCompute.start()
        ServiceRegistry.markRunning("zalsatra-swarm-compute")
        
        // Each link-state announcement is serialised to JSON and sent on the mesh as type "lsa"
        // with no destination argument. Any exception from encoding or sending is swallowed, so
        // the callback never throws back into the router.
        swarmDijkstra.start { lsa ->
            try {
                val lsaJson = Json.encodeToString(
                    SwarmLinkStateAnnouncement.serializer(),
                    lsa
                )
                swarmMesh.send("lsa", lsaJson)
            } catch (_: Throwable) {}
        }
        ServiceRegistry.markRunning("zalsatra-swarm-dijkstra")

        swarmBle.start()
        ServiceRegistry.markRunning("zalsatra-swarm-ble")

        swarmTimeSync.start()
        ServiceRegistry.markRunning("zalsatra-swarm-timesync")

        timeSync.start()
        ServiceRegistry.markRunning("zalsatra-timesync")

        // Advanced autonomous orchestration modules
        extrinsicCalib.start()
        ServiceRegistry.markRunning("zalsatra-extrinsic-calib")

        imuFaultDetector.start()
        ServiceRegistry.markRunning("zalsatra-imu-failover")

        // Built here rather than with the other fc modules because it needs opticalFlow,
        // visionManager and swarmRanging, which all exist by this point.
        gpsSpoofDetector = GpsSpoofDetector(scope, opticalFlow, visionManager, swarmRanging)
        gpsSpoofDetector.start()
        ServiceRegistry.markRunning("zalsatra-gps-defense")

        dualIns = DualInsDeadReckoningEngine(scope)
        dualIns.start()
        ServiceRegistry.markRunning("zalsatra-dual-ins")

        phoneGpsInjector = PhoneGpsInjector(scope, router)
        phoneGpsInjector.start()
        ServiceRegistry.markRunning("zalsatra-phone-gps-injector")

        // The mesh gets its rfDefenseManager reference before rfDefense starts.
        rfDefense = RfDefenseManager(this, scope, swarmMesh)
        swarmMesh.rfDefenseManager = rfDefense
        rfDefense.start()
        ServiceRegistry.markRunning("zalsatra-rf-defense")

        // Built last among the autonomy modules because it consumes visionManager, dualIns,
        // phoneGpsInjector and the three vision estimators created earlier.
        navDecision = AutonomousNavDecisionEngine(
            scope, visionManager, dualIns, phoneGpsInjector, mapMatching, opticalFlow, precisionLanding,
        )
        navDecision.start()
        ServiceRegistry.markRunning("zalsatra-nav-decision")
        visionManager.startAltitudeSupervisor()

        // Only one of NAN or P2P is started and marked running. Both have restart lambdas in
        // registerServices. The chosen label is published in AgentState.activeTransportName.
        if (hwProfile.hasWifiAware) {
            AgentState.activeTransportName = "Wi-Fi Aware NAN + BLE (Port 8766)"
            swarmNan.start()
            ServiceRegistry.markRunning("zalsatra-swarm-nan")
        } else {
            AgentState.activeTransportName = "Zero-Dialog Local Mesh + BLE (Port 8766)"
            swarmP2p.start()
            ServiceRegistry.markRunning("zalsatra-swarm-p2p")
        }

        // Video is attempted only after every non-video component is running, so a permission
        // denial or a disabled video setting leaves the relay fully operational.
        maybeStartVideo()
        startStatsLoop()
        watchConfig()
        LogStore.info("agent", "agent started (device ${AgentIdentity.deviceId})")
    }

    /**
     * "zalsatra-control" has no restart lambda. Both "zalsatra-cloud" and "zalsatra-mqtt" restart
     * the same relay, and "zalsatra-mavlink-router" restarts fcLink. The second argument groups
     * entries as "hardware" or "avionics". Video is registered with a null action, so the registry
     * gets no restart for it.
     */
    private fun registerServices() {
        ServiceRegistry.register("zalsatra-control")
        ServiceRegistry.register("zalsatra-mavlink-router") { fcLink.restart() }
        ServiceRegistry.register("zalsatra-mavlink-ws") { wsServer.stop(); wsServer.start() }
        ServiceRegistry.register("zalsatra-cloud") { cloud.restart() }
        ServiceRegistry.register("zalsatra-mqtt") { cloud.restart() }
        ServiceRegistry.register("zalsatra-swarm-mesh") { swarmMesh.stop(); swarmMesh.start() }
        ServiceRegistry.register("zalsatra-swarm-ranging") { swarmRanging.stop(); swarmRanging.start() }
        ServiceRegistry.register("zalsatra-swarm-lte-gateway") { swarmLteGateway.stop(); swarmLteGateway.start() }
        ServiceRegistry.register("zalsatra-swarm-p2p") { swarmP2p.stop(); swarmP2p.start() }
        ServiceRegistry.register("zalsatra-swarm-nan") { swarmNan.stop(); swarmNan.start() }
        ServiceRegistry.register("zalsatra-swarm-ble") { swarmBle.stop(); swarmBle.start() }
        ServiceRegistry.register("zalsatra-swarm-wifi-bearer") { swarmWifiBearer.stop(); swarmWifiBearer.start() }
        ServiceRegistry.register("zalsatra-swarm-telemetry-batcher") { swarmTelemetryBatcher.stop(); swarmTelemetryBatcher.start() }
        ServiceRegistry.register("zalsatra-swarm-governor")
        ServiceRegistry.register("zalsatra-swarm-compute") { swarmCompute.stop(); swarmCompute.start() }
        ServiceRegistry.register("zalsatra-swarm-dijkstra")
        ServiceRegistry.register("zalsatra-swarm-timesync") { swarmTimeSync.stop(); swarmTimeSync.start() }
        ServiceRegistry.register("zalsatra-rf-defense") { rfDefense.stop(); rfDefense.start() }

        ServiceRegistry.register("zalsatra-video", "hardware", null)
        ServiceRegistry.register("zalsatra-vision", "hardware", null)
        ServiceRegistry.register("zalsatra-recorder", "hardware") {
            recorder.stop(); recorder.start(video)
        }
        ServiceRegistry.register("zalsatra-optical-flow", "hardware") {
            opticalFlow.stop(); opticalFlow.start(video)
        }
        ServiceRegistry.register("zalsatra-timesync", "avionics") {
            timeSync.stop(); timeSync.start()
        }
        ServiceRegistry.register("zalsatra-imu-failover", "avionics") {
            imuFaultDetector.stop(); imuFaultDetector.start()
        }
        ServiceRegistry.register("zalsatra-extrinsic-calib", "avionics") {
            extrinsicCalib.stop(); extrinsicCalib.start()
        }
        ServiceRegistry.register("zalsatra-gps-defense", "avionics") {
            gpsSpoofDetector.stop(); gpsSpoofDetector.start()
        }
        ServiceRegistry.register("zalsatra-dual-ins", "avionics") {
            dualIns.stop(); dualIns.start()
        }
        ServiceRegistry.register("zalsatra-phone-gps-injector", "avionics") {
            phoneGpsInjector.stop(); phoneGpsInjector.start()
        }
        ServiceRegistry.register("zalsatra-nav-decision", "avionics") {
            navDecision.stop(); navDecision.start()
        }
    }

    /**
     * Takes one of three paths. It returns at once if video is already started. It sets the state
     * to stopped when video.enabled is "false". It records lastError when the camera permission is
     * missing. In the last two cases videoStarted stays false, so a later onStartCommand or
     * video.enabled change retries.
     */
    @Synchronized
    private fun maybeStartVideo() {
        if (videoStarted) return

        // Master enable — the agent stays a control/telemetry relay when
        // video.enabled is "false".
        if (AgentConfig.getString("video.enabled", "true") == "false") {
            VideoRuntime.state = "stopped"
            return
        }

        val granted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            VideoRuntime.state = "stopped"
            VideoRuntime.lastError = "camera permission not granted"
            LogStore.warn("video", "camera permission not granted; video idle")
            return
        }
        // Set before the launch so a second caller returns early instead of starting the pipeline
        // twice.
        videoStarted = true

        // Re-promote the foreground service now that camera permission is confirmed.
        startForegroundCompat()
        // video.start runs before whep.start. If either throws, the markRunning calls are skipped,
        // both are stopped, the flag is cleared for a later retry, and the exception message is logged.
        scope.launch {
            try {
                video.start()
                whep.start()
                visionManager.applyMode(visionManager.currentMode)  // attach the mode's engines to the feeds now up
                ServiceRegistry.markRunning("zalsatra-video")
                ServiceRegistry.markRunning("zalsatra-vision")
            } catch (e: Exception) {
                whep.stop(); video.stop()
                videoStarted = false
                LogStore.warn("video", "video stack failed: ${e.message}")
            }
        }
    }

    /**
     * Writes a SystemStats snapshot into AgentState every 2 s. The loop runs until onDestroy
     * cancels the scope.
     */
    private fun startStatsLoop() {
        val stats = SystemStats(this)
        scope.launch { runStatsLoop(stats) }
    }

    /** Live-apply config changes through [handleConfigChange]: composite swaps in place,
     *  video.enabled powers the camera stack, mavlink.* and server.* restart their subsystem. */
    private fun watchConfig() {
        // Each change is handled in its own coroutine on the scope, so the config callback returns
        // immediately.
        AgentConfig.onChange { path ->
            scope.launch { handleConfigChange(path) }
        }
    }

    /**
     * Any value other than "false" counts as on. For example, if video.enabled becomes "false"
     * while running, whip.stopAll runs and then setPower(false). Setting it back to "true" while
     * videoStarted is true only calls setPower(true). If video was never started, maybeStartVideo
     * runs instead.
     */
    internal fun handleVideoConfig(path: String) {
        when {
            path == "video.composite" -> {
                val layout = AgentConfig.getString("video.composite", "off")
                // setCompositeLayout returns false when the layout cannot be applied. That only
                // logs a warning, and the previous layout handling is left to the pipeline.
                if (!video.setCompositeLayout(layout))
                    LogStore.warn("video", "composite '$layout' not applied (single-camera device?)")
            }
            path == "video.enabled" -> {
                val on = AgentConfig.getString("video.enabled", "true") != "false"
                if (on && !videoStarted) {
                    maybeStartVideo()
                } else {
                    if (!on) whip.stopAll()     // ingest gone — tear down publishers
                    video.setPower(on)          // power the camera stack on/off
                }
            }
            else -> {
                // Any other video.* key — restart the agent to apply it.
                LogStore.info("video", "$path changed — restarting agent to apply")
                ota.restartAgent()
            }
        }
    }

    /**
     * Always uses notification id 1, so repeated calls from onCreate, maybeStartVideo and
     * onStartCommand update the same ongoing notification. Tapping it opens MainActivity through
     * an immutable PendingIntent.
     */
    private fun startForegroundCompat() {
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, App.CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText("Control :8080 · MAVLink :8765")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()

        // The type bits depend on the runtime grants. For example, camera granted and location
        // denied gives CONNECTED_DEVICE or CAMERA. If the system rejects that, the base type is
        // tried, then the untyped call. The last call is wrapped in runCatching, so this path
        // never throws.
        if (Build.VERSION.SDK_INT >= 34) {
            // camera/location promotion is supplementary — if it is rejected the
            // agent falls back to the base connectedDevice type, then to no type.
            val base = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            var type = base
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            }
            try {
                startForeground(1, notification, type)
            } catch (e: Throwable) {
                LogStore.warn(
                    "agent",
                    "FGS type withCamera/Location rejected (${e.javaClass.simpleName}: ${e.message}); falling back to base",
                )
                try {
                    startForeground(1, notification, base)
                } catch (_: Throwable) {
                    runCatching { startForeground(1, notification) }
                }
            }
        } else {
            // Before API 34 the untyped startForeground is used.
            startForeground(1, notification)
        }
    }

    /**
     * Every start request re-promotes the service and retries video, which picks up a camera
     * permission granted after onCreate. START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundCompat()
        maybeStartVideo()
        return START_STICKY
    }

    /**
     * Component stops run before the scope is cancelled. The video stack is stopped only if
     * videoStarted is set. The wake lock release is wrapped in runCatching, so a release failure
     * cannot prevent scope.cancel and super.onDestroy.
     */
    override fun onDestroy() {
        rfDefense.stop()
        phoneGnss.stop()
        imuFaultDetector.stop()
        extrinsicCalib.stop()
        dualIns.stop()
        phoneGpsInjector.stop()
        navDecision.stop()
        swarmTimeSync.stop()
        swarmCompute.stop()
        swarmGovernor.stop()
        swarmDijkstra.stop()
        swarmTelemetryBatcher.stop()
        swarmWifiBearer.stop()
        swarmNan.stop()
        swarmLteGateway.stop()
        swarmRanging.stop()
        swarmMesh.stop()
        gpsSpoofDetector.stop()
        timeSync.stop()
        swarmBle.stop()
        swarmElrs.stop()
        mdns.stop()
        cloud.stop()
        fcLink.stop()
        wsServer.stop()
        controlServer.stop()
        if (videoStarted) {
            visionFpv.stop()
            visionDown.stop()
            whep.stop()
            whip.stopAll()
            video.stop()
        }
        runCatching { wakeLock?.release() }
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Returning null means the service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * ContextCompat.startForegroundService uses startForegroundService on API 26 and later,
         * which obliges the service to call startForeground. onCreate does that first.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context, Intent(context, AgentService::class.java)
            )
        }
    }
}
