/*
 * Connects the app to a flight controller over a USB serial port, using the usb-serial library
 * behind the FcTransport interface. The companion's findDrivers lists attached devices with a
 * probe table that maps extra vendor/product IDs to the CDC-ACM driver. A caller picks one driver
 * and builds a transport with a baud rate. open must run before read or write: it asks for USB
 * permission if needed, suspending until a broadcast answers, then opens and configures the first
 * port and only then stores it. read and write run on the IO dispatcher and turn failures into -1
 * or a logged warning instead of throwing, and close releases and clears the port.
 */
package com.zalsatra.agent.fc

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.zalsatra.agent.core.LogStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * USB-serial (incl. native USB-CDC-ACM) transport to a flight controller. FC-agnostic: we recognise
 * the chip/CDC device class; the FC variant (Betaflight/iNav/Ardu/PX4) is only guessed from the product name.
 *
 * The USB permission PendingIntent is explicitly targeted at our own package.
 */
class UsbSerialFcTransport(
    private val context: Context,
    private val driver: UsbSerialDriver,
    override val baud: Int,
) : FcTransport {

    /**
     * Null before open succeeds and again after close; while it is null, read returns -1 and write
     * does nothing.
     */
    private var port: UsbSerialPort? = null

    /**
     * Uses the device name when the product name is null, giving a label such as "usb:" followed
     * by that name.
     */
    override val name: String get() = "usb:${driver.device.productName ?: driver.device.deviceName}"

    /** Hint only – detection has no hard dependency on this. */
    val guessedVariant: String get() {
        // A null product name becomes empty, so it yields "unknown". Matching ignores case, and
        // the checks run in order, so the first substring found wins.
        val p = (driver.device.productName ?: "").lowercase()
        return when {
            "betaflight" in p -> "betaflight"
            "inav" in p -> "inav"
            "ardu" in p -> "ardupilot"
            "px4" in p -> "px4"
            else -> "unknown"
        }
    }

    /**
     * Throws IllegalStateException when permission is refused or openDevice returns null. Because
     * port is assigned last, any failure leaves the transport closed.
     */
    override suspend fun open() {
        val usbMgr = context.getSystemService(Context.USB_SERVICE) as UsbManager
        if (!usbMgr.hasPermission(driver.device)) {
            // Suspends until the system answers the permission request.
            val granted = requestPermission(usbMgr, driver.device)
            if (!granted) throw IllegalStateException("USB permission denied for ${driver.device.deviceName}")
        }
        val conn = usbMgr.openDevice(driver.device)
            ?: throw IllegalStateException("openDevice failed for ${driver.device.deviceName}")
        // Only the first port is used; first() throws NoSuchElementException if the driver reports
        // none.
        val p = driver.ports.first()
        p.open(conn)
        // 8 data bits, 1 stop bit and no parity at the configured baud.
        // A failure (e.g. a baud the chip lacks) closes the port and its connection, as nothing
        // else holds them yet.
        try { p.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE) } catch (e: Exception) { runCatching { p.close() }; throw e }
        // Assert DTR/RTS; failures here are ignored.
        runCatching { p.dtr = true; p.rts = true }
        // Stored only after setParameters succeeds, so read and write never use an unconfigured
        // port.
        port = p
        LogStore.info("fc", "opened $name @ $baud")
    }

    /**
     * Blocks for at most READ_TIMEOUT_MS per call and returns the port's read count. Both "not
     * open" and any exception give -1, so callers cannot tell them apart.
     */
    override suspend fun read(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
        // Copied into a local so the null check and the read use the same reference.
        val p = port ?: return@withContext -1
        try { p.read(buffer, READ_TIMEOUT_MS) } catch (_: Exception) { -1 }
    }

    override suspend fun write(data: ByteArray) {
        withContext(Dispatchers.IO) {
            // Exceptions are logged and swallowed, so callers never learn that a write failed.
            // With no port, ?. skips the write silently.
            try { port?.write(data, WRITE_TIMEOUT_MS) } catch (e: Exception) { LogStore.warn("fc", "usb write failed: ${e.message}") }
        }
    }

    /**
     * Close errors are ignored and port is cleared, so calling close twice does no harm.
     */
    override fun close() {
        runCatching { port?.close() }
        port = null
    }

    // --- permission flow ---
    private suspend fun requestPermission(usbMgr: UsbManager, device: UsbDevice): Boolean =
        suspendCancellableCoroutine { cont ->
            val action = "com.zalsatra.agent.USB_PERMISSION"
            // Unregisters itself on the first matching broadcast, and resumes only while the
            // coroutine is active, so an answer arriving after cancellation is dropped.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    runCatching { ctx.unregisterReceiver(this) }
                    // A missing extra counts as a refusal.
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    if (cont.isActive) cont.resume(granted)
                }
            }
            val filter = IntentFilter(action)
            // From API 33 the receiver is registered as not exported, so other apps cannot deliver
            // this action to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
            // Explicit package target for the broadcast
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // From API 31 the PendingIntent must be mutable so the system can add the permission
            // extras; request code 0 reuses the same PendingIntent on later requests.
            val pi = PendingIntent.getBroadcast(
                context, 0, Intent(action).setPackage(context.packageName), flags
            )
            // The receiver is registered before this call, so the answer cannot arrive with nobody
            // listening.
            usbMgr.requestPermission(device, pi)
            // runCatching covers the case where onReceive has already unregistered the receiver.
            cont.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
        }

    companion object {
        /**
         * Milliseconds each read may block before returning.
         */
        private const val READ_TIMEOUT_MS = 200
        private const val WRITE_TIMEOUT_MS = 500

        /**
         * Default USB-serial chip table plus FC VID/PIDs bound to the CDC-ACM driver.
         */
        private fun fcProber(): UsbSerialProber {
            // Starts from the library's built-in chip table; each entry below binds one
            // vendor/product ID pair to the CDC-ACM driver.
            val table = UsbSerialProber.getDefaultProbeTable()
            table.addProduct(0x0483, 0x5740, CdcAcmSerialDriver::class.java)
            table.addProduct(0x0483, 0x5741, CdcAcmSerialDriver::class.java)
            table.addProduct(0x1209, 0x5740, CdcAcmSerialDriver::class.java)
            table.addProduct(0x1209, 0x5741, CdcAcmSerialDriver::class.java)
            table.addProduct(0x1209, 0x5742, CdcAcmSerialDriver::class.java)
            table.addProduct(0x26AC, 0x0010, CdcAcmSerialDriver::class.java)
            table.addProduct(0x26AC, 0x0011, CdcAcmSerialDriver::class.java)
            table.addProduct(0x26AC, 0x0012, CdcAcmSerialDriver::class.java)
            table.addProduct(0x26AC, 0x0013, CdcAcmSerialDriver::class.java)
            table.addProduct(0x26AC, 0x0015, CdcAcmSerialDriver::class.java)
            table.addProduct(0x26AC, 0x0016, CdcAcmSerialDriver::class.java)
            table.addProduct(0x26AC, 0x0032, CdcAcmSerialDriver::class.java)
            table.addProduct(0x26AC, 0x0033, CdcAcmSerialDriver::class.java)
            table.addProduct(0x3162, 0x004B, CdcAcmSerialDriver::class.java)
            table.addProduct(0x3162, 0x004C, CdcAcmSerialDriver::class.java)
            table.addProduct(0x3162, 0x004D, CdcAcmSerialDriver::class.java)
            table.addProduct(0x3185, 0x0020, CdcAcmSerialDriver::class.java)
            table.addProduct(0x3185, 0x0021, CdcAcmSerialDriver::class.java)
            table.addProduct(0x2E3C, 0x5740, CdcAcmSerialDriver::class.java)
            table.addProduct(0x2E3C, 0x5741, CdcAcmSerialDriver::class.java)
            table.addProduct(0x303A, 0x1001, CdcAcmSerialDriver::class.java)
            table.addProduct(0x303A, 0x1002, CdcAcmSerialDriver::class.java)
            table.addProduct(0x2E8A, 0x000A, CdcAcmSerialDriver::class.java)
            return UsbSerialProber(table)
        }

        /**
         * Builds a fresh prober on every call and returns one driver per recognised device, or an
         * empty list if none match.
         */
        fun findDrivers(context: Context): List<UsbSerialDriver> {
            val usbMgr = context.getSystemService(Context.USB_SERVICE) as UsbManager
            return fcProber().findAllDrivers(usbMgr)
        }
    }
}
