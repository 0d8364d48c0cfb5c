package com.zalsatra.agent.swarm

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.swarm.time.SwarmTimeSyncEngine
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * SwarmBleMeshManager — low-power BLE beacon layer of the swarm (0xFD6F relay).
 *
 * Advertises a compact beacon as service data under the 16-bit UUID 0xFD6F and scans for the same.
 * Beacon format (11 bytes, little-endian):
 *   [OrgHash (4 bytes)] [DeviceId Hash (4 bytes)] [Time-sync Stratum (1 byte)] [Master Epoch u16 (2 bytes)]
 *
 * A beacon of our org registers the sender as a BLE mesh neighbour ("ble://<id>") with an RSSI
 * distance estimate and, when the sender's clock is PTP or GNSS synced, feeds its epoch to time
 * sync. Any other 0xFD6F advertiser is reported to the mesh as a legacy 2.4GHz peer.
 */
class SwarmBleMeshManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val security: SwarmSecurityManager,
    private val mesh: SwarmMeshRouter,
    private val ranging: SwarmRangingEngine
) {
    @Volatile
    var timeSyncEngine: SwarmTimeSyncEngine? = null

    @Volatile
    var isRunning: Boolean = false
        private set

    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    private var advertiser: BluetoothLeAdvertiser? = null
    private var scanner: BluetoothLeScanner? = null
    private var advertiseCallback: AdvertiseCallback? = null
    private var beaconJob: Job? = null
    @Volatile private var lastAdvertiseError = 0

    companion object {
        private const val TAG = "swarm-ble"
        val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("0000FD6F-0000-1000-8000-00805F9B34FB")
        private const val BEACON_SIZE_BYTES = 11
        private const val BEACON_REFRESH_MS = 1000L  // Re-advertise so stratum and epoch stay current
        private const val BLE_RSSI_AT_1M = -59        // Typical RSSI of a phone advertising at high power, 1 m away
    }

    fun start() {
        if (isRunning) return
        val adapter = bluetoothManager?.adapter
        if (adapter == null) {
            LogStore.warn(TAG, "Bluetooth not available on this device; BLE mesh disabled.")
            return
        }
        if (!adapter.isEnabled) {
            LogStore.warn(TAG, "Bluetooth is off; BLE mesh not started.")
            return
        }
        isRunning = true
        advertiser = adapter.bluetoothLeAdvertiser
        scanner = adapter.bluetoothLeScanner

        startScanning()
        startBeaconLoop()

        LogStore.info(TAG, "SwarmBleMeshManager started (0xFD6F beacon, advertiser=${advertiser != null}, scanner=${scanner != null})")
    }

    fun stop() {
        isRunning = false
        beaconJob?.cancel()
        runCatching { advertiseCallback?.let { advertiser?.stopAdvertising(it) } }
        runCatching { scanner?.stopScan(scanCallback) }
        advertiseCallback = null
        LogStore.info(TAG, "SwarmBleMeshManager stopped")
    }

    // ── Advertising ───────────────────────────────────────────────────────────

    private fun startBeaconLoop() {
        beaconJob = scope.launch(Dispatchers.Default) {
            while (isActive && isRunning) {
                refreshAdvertising()
                delay(BEACON_REFRESH_MS)
            }
        }
    }

    private fun refreshAdvertising() {
        val adv = advertiser ?: return
        // BLUETOOTH_ADVERTISE is a runtime permission from API 31
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasPermission(Manifest.permission.BLUETOOTH_ADVERTISE)) return

        try {
            advertiseCallback?.let { adv.stopAdvertising(it) }
            val callback = object : AdvertiseCallback() {
                override fun onStartFailure(errorCode: Int) {
                    // Logged once per error code, the beacon is retried every refresh
                    if (errorCode != lastAdvertiseError) {
                        lastAdvertiseError = errorCode
                        LogStore.warn(TAG, "BLE advertising failed (code $errorCode)")
                    }
                }
            }
            advertiseCallback = callback
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(0)
                .build()
            adv.startAdvertising(settings, buildBeaconData(), callback)
        } catch (t: Throwable) {
            LogStore.warn(TAG, "BLE advertise error: ${t.message}")
        }
    }

    private fun buildBeaconData(): AdvertiseData {
        val engine = timeSyncEngine
        val beacon = ByteBuffer.allocate(BEACON_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        beacon.putInt(security.getOrgHash().hashCode())
        beacon.putInt(AgentIdentity.deviceId.hashCode())
        beacon.put((engine?.localStratum ?: SwarmTimeSyncEngine.STRATUM_UNSYNC).coerceIn(0, 255).toByte())
        beacon.putShort(engine?.getMasterEpochShort() ?: 0)

        return AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(SERVICE_UUID)
            .addServiceData(SERVICE_UUID, beacon.array())
            .build()
    }

    // ── Scanning ──────────────────────────────────────────────────────────────

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { handleScanResult(it) }
        }

        override fun onScanFailed(errorCode: Int) {
            LogStore.warn(TAG, "BLE scan failed (code $errorCode)")
        }
    }

    private fun startScanning() {
        val sc = scanner ?: return
        // BLUETOOTH_SCAN from API 31, fine location before that
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN else Manifest.permission.ACCESS_FINE_LOCATION
        if (!hasPermission(permission)) {
            LogStore.warn(TAG, "BLE scan skipped: $permission not granted")
            return
        }
        try {
            // A filtered scan keeps running while the screen is off
            val filters = listOf(ScanFilter.Builder().setServiceUuid(SERVICE_UUID).build())
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            sc.startScan(filters, settings, scanCallback)
        } catch (t: Throwable) {
            LogStore.warn(TAG, "BLE scan error: ${t.message}")
        }
    }

    private fun handleScanResult(result: ScanResult) {
        if (!isRunning) return
        val data = result.scanRecord?.getServiceData(SERVICE_UUID)
        if (data == null || data.size < BEACON_SIZE_BYTES) {
            mesh.onLegacy24gPeerDetected(result.device?.address ?: "unknown", result.rssi)
            return
        }

        val beacon = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val orgHashInt = beacon.int
        val deviceHash = beacon.int
        val stratum = beacon.get().toInt() and 0xFF
        val epochShort = beacon.short
        if (deviceHash == AgentIdentity.deviceId.hashCode()) return

        val peerId = "ble-%08x".format(deviceHash)
        val hostIp = "ble://$peerId"
        // The beacon carries only the hash code of the org hash, so it is matched against our
        // candidates before the peer is classified.
        val peerOrg = security.getOrgHashCandidates().firstOrNull { it.hashCode() == orgHashInt }
        if (peerOrg == null || security.classifyDevice(peerOrg, peerId, hostIp) != SwarmSecurityManager.TargetClass.FRIEND) {
            mesh.onLegacy24gPeerDetected(peerId, result.rssi)
            return
        }

        ranging.updateWifiRssiDistance(peerId, result.rssi, BLE_RSSI_AT_1M)
        val distanceMeters = ranging.getSwarmMatrix()[peerId]?.distanceMeters ?: 0.0
        mesh.updateNeighbor(peerId, hostIp, distanceMeters)

        // Only a GNSS or PTP synced peer is worth following at BLE stratum
        if (stratum < SwarmTimeSyncEngine.STRATUM_BLE_BEACON) {
            timeSyncEngine?.onBleEpochReceived(peerId, epochShort)
        }
    }

    private fun hasPermission(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
