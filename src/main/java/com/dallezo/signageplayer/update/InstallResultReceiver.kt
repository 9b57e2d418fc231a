/*
 * Handles the status callback of a PackageInstaller session and reports the outcome through
 * UpdateManager.report. A result falls into one of three cases: user confirmation is needed, the
 * install succeeded, or any other status, which is treated as a failure. Success is only logged
 * here.
 */
package com.dallezo.signageplayer.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Receives the package installer status. When Android needs the user to confirm,
 * it launches the system install prompt and reports it as "waiting_for_tap".
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Defaults to STATUS_FAILURE, so an intent without the status extra is handled as a
        // failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i("OTA", "Install status $status $msg")

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            else intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // NEW_TASK is required to start an activity from a receiver context; if the
            // confirmation intent is missing, nothing is launched, but the waiting status is still
            // reported.
            confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (confirm != null) context.startActivity(confirm)
            UpdateManager.report(context, "waiting_for_tap", "Install prompt is showing on the screen")
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // Clear the pending version marker
            context.getSharedPreferences("dnexus_ota", Context.MODE_PRIVATE).edit().remove("pending_vc").apply()
            // Falls back to the numeric status code when the installer gave no message.
            UpdateManager.report(context, "failed", "Installer: ${msg ?: "status $status"}")
        }
    }
}
