package com.zalsatra.agent

import android.os.Looper
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Not a test: the start of the app, doing the Android system's part and no more. It brings up
 * [App], launches [MainActivity], grants the permissions the activity asks for (as a user
 * tapping "allow"), starts the [AgentService] the activity requests, and turns the main looper in
 * step with real time, printing the dashboard every few seconds.
 *
 * `mvn -B test -Pstart [-Dagent.seconds=N]` runs only this class (0 = until stopped).
 */
@RunWith(RobolectricTestRunner::class)
class AgentHost {
    @Test
    fun run() {
        val seconds = System.getProperty("agent.seconds", "0").toLong()
        val app = RuntimeEnvironment.getApplication()
        AgentTestKit.deviceHardware()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val asked = shadowOf(activity.get()).lastRequestedPermission
        if (asked != null) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        val serviceIntent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(AgentService::class.java, serviceIntent).create().startCommand(0, 1)
        println("[start] ${app.javaClass.simpleName} up, ${asked?.requestedPermissions?.size ?: 0} permissions granted, AgentService started")

        val looper = shadowOf(Looper.getMainLooper())
        val step = Duration.ofMillis(50)
        val start = System.nanoTime()
        var nextPrint = start
        while (seconds <= 0 || System.nanoTime() - start < seconds * 1_000_000_000L) {
            Thread.sleep(step.toMillis())
            looper.idleFor(step)
            if (System.nanoTime() >= nextPrint) {
                println(dashboardText(activity.get()))
                nextPrint += 5_000_000_000L
            }
        }
        service.destroy()
        activity.pause().stop().destroy()
        println("[start] stopped after $seconds s")
    }

    private fun dashboardText(activity: MainActivity): String {
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView
        return ((root.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.toString()
    }
}
