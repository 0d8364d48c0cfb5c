package com.zalsatra.agent

import android.Manifest
import com.zalsatra.agent.core.AgentState
import com.zalsatra.agent.core.ServiceRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AgentServiceTest {
    /** The service's own onCreate builds every component, starts them and serves the control API. */
    @Test
    fun realStartBuildsStartsAndServes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildService(AgentService::class.java).create()
        try {
            assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
            val running = ServiceRegistry.all().filter { it.state == "running" }.map { it.name }.toSet()
            for (name in listOf(
                "zalsatra-control", "zalsatra-mavlink-ws", "zalsatra-mavlink-router", "zalsatra-swarm-mesh",
                "zalsatra-swarm-wifi-bearer", "zalsatra-swarm-timesync", "zalsatra-imu-failover",
                "zalsatra-rf-defense", "zalsatra-nav-decision", "zalsatra-phone-gps-injector",
            )) assertTrue("$name not running in $running", name in running)
            assertNotNull(AgentState.hardwareProfile)

            val conn = URL("http://127.0.0.1:8080/healthz").openConnection() as HttpURLConnection
            assertEquals(200, conn.responseCode)
            assertTrue(conn.inputStream.bufferedReader().readText().contains("\"status\":\"ok\""))

            // The stats loop (StatsLoop.kt) writes AgentState.stats, which the dashboard reads.
            val deadline = System.currentTimeMillis() + 5_000
            while (AgentState.stats == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertNotNull(AgentState.stats)
        } finally {
            controller.destroy()
        }
    }
}
