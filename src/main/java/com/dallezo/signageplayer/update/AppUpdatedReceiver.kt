/*
 * Brings the app back after its own package is replaced: it starts SignageService with
 * ACTION_START, then brings MainActivity to the front. Each step has its own try block, so a
 * failed service start, logged under the OTA tag, does not stop the UI relaunch.
 */
package com.dallezo.signageplayer.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Fires after the app package is replaced (MY_PACKAGE_REPLACED) and relaunches
 * the foreground service and the player UI.
 */
class AppUpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        Log.i("OTA", "App updated — relaunching player")

        // Restart the foreground service
        try {
            val svc = Intent(context, com.dallezo.signageplayer.service.SignageService::class.java)
                .setAction(com.dallezo.signageplayer.service.SignageService.ACTION_START)
            // From Android 8 (O), a service started from the background must use
            // startForegroundService and then call startForeground, which SignageService does in
            // onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(svc)
            else context.startService(svc)
        } catch (e: Exception) { Log.w("OTA", "service restart: ${e.message}") }

        // Re-open the player UI
        try {
            context.startActivity(
                Intent(context, com.dallezo.signageplayer.MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        } catch (e: Exception) { Log.w("OTA", "activity relaunch: ${e.message}") }
    }
}
