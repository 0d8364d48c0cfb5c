package com.zalsatra.agent.swarm

import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pManager
import com.zalsatra.agent.AgentTestKit
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.LogStore
import com.zalsatra.agent.core.ServiceRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SwarmBearerTest {
    private fun state(name: String) = ServiceRegistry.all().first { it.name == name }.state

    /** Job 3: Wi-Fi Aware hardware runs NAN, other phones Wi-Fi Direct; each starts, names itself and stops. */
    @Test
    fun hardwareProfileChoosesNanOrWifiDirect() {
        var agent = AgentTestKit.startAgent()
        try {
            assertEquals("Wi-Fi Aware NAN + BLE (Port 8766)", AgentState.activeTransportName)
            assertEquals("running", state("zalsatra-swarm-nan"))
            assertEquals("stopped", state("zalsatra-swarm-p2p"))
        } finally {
            agent.destroy()
        }

        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, false)
        agent = AgentTestKit.startAgent()
        try {
            assertEquals("Zero-Dialog Local Mesh + BLE (Port 8766)", AgentState.activeTransportName)
            assertEquals("running", state("zalsatra-swarm-p2p"))
            assertEquals("stopped", state("zalsatra-swarm-nan"))
            assertTrue(AgentTestKit.waitUntil { LogStore.query(null, 2000).any { it.str("message").contains("Group Owner ACTIVE (DIRECT-ZALSATRA-$defaultOrgHash-") } })
        } finally {
            agent.destroy()
        }
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        assertTrue(receivers.none { it.intentFilter.hasAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) })
    }
}
