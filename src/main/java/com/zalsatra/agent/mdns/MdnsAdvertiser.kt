/*
 * Publishes the agent as a DNS-SD service through Android's NsdManager, so other devices on the
 * LAN can find its control port. start() takes a Wi-Fi multicast lock, builds the service record
 * with name, port and TXT attributes, and registers it with a listener that only logs the outcome.
 * stop() unregisters through that same listener and releases the lock. The stored manager and
 * listener link the two calls, so stop() skips unregistering if start() never ran.
 */
package com.zalsatra.agent.mdns

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.http.StatusPayloads

/**
 * Advertise the agent on the LAN via multicast DNS (android.net.nsd / Network Service
 * Discovery).
 *
 * Service type: _zalsatra._tcp, port 8080, TXT { device_id, profile, version }.
 */
class MdnsAdvertiser(private val context: Context) {

    // Held from start() to stop() so multicast packets are received while advertising.
    private var multicastLock: WifiManager.MulticastLock? = null

    private var nsdManager: NsdManager? = null
    private var listener: NsdManager.RegistrationListener? = null

    fun start() {
        // Acquire a non-refcounted multicast lock when Wi-Fi is available.
        val mgr = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Because the lock is not reference-counted, one release() in stop() frees it. Without a
        // Wi-Fi service the lock stays null and registration still goes ahead.
        multicastLock = mgr?.createMulticastLock("zalsatra-mdns")?.apply {
            setReferenceCounted(false)
            acquire()
        }

        val info = NsdServiceInfo().apply {
            // Cutting the name to 60 characters keeps ASCII names inside the 63-byte DNS label
            // limit.
            serviceName = StatusPayloads.agentName().take(60)
            serviceType = "_zalsatra._tcp."
            port = AgentState.CONTROL_PORT
            setAttribute("device_id", AgentIdentity.deviceId)
            setAttribute("profile", "drone")
            setAttribute("version", AgentState.AGENT_VERSION)
        }

        val registrationListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                LogStore.info("mdns", "registered as ${serviceInfo.serviceName} (_zalsatra._tcp)")
            }
            // A failure is only logged; the fields still hold the listener, so stop() will still
            // try to unregister it.
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                LogStore.warn("mdns", "registration failed: $errorCode")
            }
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                // no-op
            }
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                // no-op
            }
        }
        // Kept because unregisterService identifies a registration by the same listener object
        // given to registerService.
        this.listener = registrationListener

        val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener)
        nsdManager = manager
    }

    fun stop() {
        // Each cleanup step is wrapped on its own, so an exception while unregistering, such as
        // for a listener the manager does not know, does not skip releasing the lock.
        runCatching {
            val registrationListener = listener
            val manager = nsdManager
            if (registrationListener != null && manager != null) {
                manager.unregisterService(registrationListener)
            }
        }
        runCatching { multicastLock?.release() }
        // Clearing these fields makes a second stop() skip unregistering and lets start() register
        // again.
        listener = null
        nsdManager = null
    }
}
