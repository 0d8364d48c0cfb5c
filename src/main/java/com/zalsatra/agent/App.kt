package com.zalsatra.agent

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.zalsatra.agent.core.AgentConfig
import com.zalsatra.agent.core.AgentIdentity
import com.zalsatra.agent.core.DeviceKey
import com.zalsatra.agent.core.LogStore
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

// Application entry point + process-wide setup.

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        // Installed first so crashes in the init steps below are also captured.
        setupCrashWatchdog()

        AgentIdentity.init(this)

        DeviceKey.ensure()

        AgentConfig.init(this)

        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    // ── Crash watchdog ──────────────────────────────────────────────
    // Installs a process-wide handler that:
    //   1. persists the full stacktrace to crash_dump.log in the app's files dir,
    //   2. schedules a relaunch of MainActivity, and
    //   3. terminates the dead process.
    private fun setupCrashWatchdog() {
        // Replaces the default handler and never calls the previous one, so the process is always
        // killed here.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // 1) Write a persistent crash report, preferring external storage.
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val stackTrace = sw.toString()
                val crashFile =
                    File(getExternalFilesDir(null) ?: filesDir, "crash_dump.log")
                // writeText overwrites, so only the most recent crash survives.
                crashFile.writeText(
                    "CRASH at ${System.currentTimeMillis()} on thread ${thread.name}:\n" +
                        "$stackTrace\n"
                )

                // Mirror into the in-app log.
                LogStore.warn("watchdog", "CRASH DETECTED on ${thread.name}: ${throwable.message}")

                // 2) Relaunch MainActivity via PendingIntent + AlarmManager.
                val restartIntent =
                    Intent(applicationContext, MainActivity::class.java).apply {
                        // NEW_TASK is needed to start an activity from a non-activity context;
                        // CLEAR_TASK drops the stale back stack.
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                    }
                val pi =
                    PendingIntent.getActivity(
                        applicationContext,
                        999,
                        restartIntent,
                        PendingIntent.FLAG_ONE_SHOT or
                            PendingIntent.FLAG_IMMUTABLE
                    )
                val am = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                // Fires 500 ms from now, after this process is gone; a null AlarmManager skips the
                // relaunch.
                am?.setExact(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 500,
                    pi
                )
            } catch (_: Throwable) {
                // Watchdog must never itself throw — swallow and still die.
            }
            // 3) Terminate the dead process.
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(10)
        }
    }

    companion object {
        const val CHANNEL_ID = "zalsatra_agent"
    }
}
