/*
 * Throws from a fresh thread inside trappingExit, so App's default uncaught-exception handler runs
 * without ending the JVM. The test then checks what the handler left: one exit status, a killed
 * process, a crash dump naming the thread and the exception, and an RTC_WAKEUP alarm that
 * relaunches MainActivity in a new, cleared task.
 */
package com.zalsatra.agent

import android.app.AlarmManager
import android.content.Intent
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File
import kotlin.concurrent.thread

/** App's crash watchdog: an uncaught exception leaves crash_dump.log, a relaunch alarm and an exit. */
@RunWith(RobolectricTestRunner::class)
class CrashWatchdogTest {
    @Test
    fun uncaughtExceptionWritesTheDumpSchedulesTheRelaunchAndExits() {
        val app = RuntimeEnvironment.getApplication()
        val crashedAt = System.currentTimeMillis()
        val exits = AgentTestKit.trappingExit {
            // join returns only after the thread has died and the handler has run on it, so the
            // assertions below see the handler's effects.
            thread(name = "worker-7") { throw IllegalStateException("boom") }.join()
        }
        assertEquals(listOf(10), exits)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val dump = File(app.getExternalFilesDir(null) ?: app.filesDir, "crash_dump.log").readText()
        assertTrue(dump, dump.contains("on thread worker-7") && dump.contains("IllegalStateException: boom"))

        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // crashedAt is read before the thread starts, so the measured delay of 500 to 2000 ms also
        // includes the time the handler took.
        assertTrue(alarm.triggerAtTime - crashedAt in 500..2_000)
        val relaunch = shadowOf(alarm.operation)
        assertTrue(relaunch.isActivityIntent)
        assertEquals(999, relaunch.requestCode)
        assertEquals(MainActivity::class.java.name, relaunch.savedIntent.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.savedIntent.flags)
    }
}
