/*
 * Checks that a running agent advertises itself over NSD (mDNS) and that the advertisement is gone
 * once the agent is destroyed. Robolectric's shadow NsdManager records each registration listener
 * against the service info it was registered with. The test rebuilds that service info as a lookup
 * key, reads the registered port and TXT attributes through the listener, and then checks that no
 * listener is left after `destroy()`.
 */
package com.zalsatra.agent.mdns

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.http.StatusPayloads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MdnsAdvertiserTest {
    @Test
    fun advertisedWhileRunningAndWithdrawnOnStop() {
        val nsd = RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE) as NsdManager
        val agent = AgentTestKit.startAgent()
        // The lookup key must carry the same name and type the agent registers with. The name is
        // the agent name cut to 60 characters, and the type ends in a dot.
        val key = NsdServiceInfo().apply { serviceName = StatusPayloads.agentName().take(60); serviceType = "_zalsatra._tcp." }
        try {
            val listener = shadowOf(nsd).getRegistrationListener(key)
            assertNotNull(listener)
            // `attributes` holds the TXT record values as raw bytes, so each value is turned back
            // into a String before it is compared.
            val info = shadowOf(nsd).getRegisteredServiceInfo(listener)!!
            assertEquals(8080, info.port)
            assertEquals(AgentIdentity.deviceId, String(info.attributes["device_id"]!!))
            assertEquals("drone", String(info.attributes["profile"]!!))
            assertEquals("0.1.0", String(info.attributes["version"]!!))
        } finally {
            agent.destroy()
        }
        // Runs after the finally block has destroyed the agent, so a null listener means the
        // service was unregistered on stop.
        assertNull(shadowOf(nsd).getRegistrationListener(key))
    }
}
