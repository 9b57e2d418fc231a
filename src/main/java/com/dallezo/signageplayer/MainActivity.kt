/*
 * Keeps the activity in the orientation stored by StorageManager and starts SignageService in the
 * foreground. While the activity exists, a receiver registered in onCreate and removed in
 * onDestroy handles three actions. A playlist JSON string is cached unchanged. A screen JSON
 * payload is parsed, cached and its orientation applied at once. A reboot request runs only when
 * the app is device owner.
 */
package com.dallezo.signageplayer

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import com.dallezo.signageplayer.model.Screen
import com.dallezo.signageplayer.receiver.AdminReceiver
import com.dallezo.signageplayer.service.SignageService
import com.dallezo.signageplayer.util.StorageManager
import com.google.gson.Gson

/**
 * Launcher: starts SignageService and, while it lives, handles the commands the service forwards.
 */
class MainActivity : Activity() {

    private lateinit var storageManager: StorageManager

    companion object {
        private const val TAG = "MainActivity"
        const val ACTION_PLAYLIST_UPDATE = "com.dallezo.signageplayer.PLAYLIST_UPDATE"
        const val ACTION_SCREEN_CONFIG = "com.dallezo.signageplayer.SCREEN_CONFIG"
        const val ACTION_REBOOT = "com.dallezo.signageplayer.REBOOT"
    }

    /**
     * Every action reads its payload from the "data" string extra. A missing playlist payload, or
     * a screen payload that Gson parses to null, is dropped without touching storage.
     */
    private val commandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val data = intent.getStringExtra("data")
            when (intent.action) {
                ACTION_PLAYLIST_UPDATE -> storageManager.saveCachedPlaylistJson(data ?: return)
                ACTION_SCREEN_CONFIG -> {
                    val screen = Gson().fromJson(data, Screen::class.java) ?: return
                    storageManager.saveCachedScreen(screen)
                    // The orientation is stored first because applyOrientation reads it back from
                    // storage; e.g. a payload with "portrait" switches the running activity to
                    // portrait at once.
                    storageManager.orientation = screen.orientation
                    applyOrientation()
                }
                ACTION_REBOOT -> reboot()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storageManager = StorageManager(this)
        // Applied before anything else, so the stored orientation holds from launch, before any
        // screen-config arrives.
        applyOrientation()
        val filter = IntentFilter(ACTION_PLAYLIST_UPDATE).apply {
            addAction(ACTION_SCREEN_CONFIG)
            addAction(ACTION_REBOOT)
        }
        // Not exported, so only broadcasts sent from inside the app reach these handlers.
        ContextCompat.registerReceiver(this, commandReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.startForegroundService(
            this, Intent(this, SignageService::class.java).setAction(SignageService.ACTION_START)
        )
    }

    override fun onDestroy() {
        unregisterReceiver(commandReceiver)
        super.onDestroy()
    }

    /**
     * Any stored value other than exactly "portrait", including the "landscape" default, gives
     * landscape.
     */
    private fun applyOrientation() {
        requestedOrientation = if (storageManager.orientation == "portrait") {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    private fun reboot() {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Rebooting needs device-owner rights; otherwise the request only logs a warning.
        if (dpm.isDeviceOwnerApp(packageName)) {
            dpm.reboot(ComponentName(this, AdminReceiver::class.java))
        } else {
            Log.w(TAG, "Reboot requested, but the app is not device owner")
        }
    }
}
