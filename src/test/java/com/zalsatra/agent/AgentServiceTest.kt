/*
 * Starts the agent through AgentService.onCreate with only the camera permission granted. It then
 * checks that the service is in the foreground, that each listed component reports "running" in
 * ServiceRegistry, that the control API answers /healthz and that the stats loop fills
 * AgentState.stats. After destroy it checks that ports 8080, 8765 and 8766 no longer accept
 * connections.
 */
package com.zalsatra.agent

import android.Manifest
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.ServiceRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class AgentServiceTest {
    /** The service's own onCreate builds every component, starts them and serves the control API. */
    @Test
    fun realStartBuildsStartsAndServes() {
        // Only CAMERA is granted, not location, so every listed component, the phone GPS injector
        // included, must reach "running" without ACCESS_FINE_LOCATION.
        val controller = AgentTestKit.startAgent(Manifest.permission.CAMERA)
        try {
            assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
            val running = ServiceRegistry.all().filter { it.state == "running" }.map { it.name }.toSet()
            // Each name is looked up in the set of running names, so extra running services do not
            // fail the test, and the message shows the whole set when one name is missing.
            for (name in listOf(
                "zalsatra-control", "zalsatra-mavlink-ws", "zalsatra-mavlink-router", "zalsatra-swarm-mesh",
                "zalsatra-swarm-wifi-bearer", "zalsatra-swarm-timesync", "zalsatra-imu-failover",
                "zalsatra-rf-defense", "zalsatra-nav-decision", "zalsatra-phone-gps-injector",
            )) assertTrue("$name not running in $running", name in running)
            assertNotNull(AgentState.hardwareProfile)

            val health = AgentTestKit.http("GET", "/healthz")
            assertEquals(200, health.code)
            assertTrue(health.body.contains("\"status\":\"ok\""))

            // The stats loop (StatsLoop.kt) writes AgentState.stats, which the dashboard reads.
            assertTrue(AgentTestKit.waitUntil(5_000) { AgentState.stats != null })
        } finally {
            controller.destroy()
        }
        // onDestroy frees the ports, so a re-created service (START_STICKY) can bind them again.
        for (port in listOf(8080, 8765, 8766)) {
            // Socket throws when nothing listens on the port, so isFailure means the port was
            // freed; a connect that succeeds means a listener is still bound there.
            assertTrue("port $port still open", runCatching { Socket("127.0.0.1", port).close() }.isFailure)
        }
    }
}
