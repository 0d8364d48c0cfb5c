/*
 * Handles a package-installer session result for an OTA update: asks the user to confirm when the
 * system requires it, and otherwise logs success or the failing status with its message.
 */
package com.zalsatra.agent.ota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.zalsatra.agent.core.LogStore

/** Receives the package-installer result for OTA updates. */
class PackageInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status reads as -1, which matches no case and is logged as an error.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // System wants user confirmation — launch the confirm dialog.
                val confirm = @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // A receiver's context is not an activity, so the confirmation screen needs its
                // own task.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Any failure to launch is dropped without a log entry.
                runCatching { context.startActivity(confirm) }
            }
            PackageInstaller.STATUS_SUCCESS -> LogStore.info("ota", "update installed")
            else -> LogStore.error(
                "ota",
                "install status $status: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}",
            )
        }
    }
}
