/*
 * Keeps the player alive as a sticky foreground service and, once the device is paired, runs two
 * background tasks: periodic update checks through UpdateManager and a socket connection through
 * SocketManager. Each start command first handles a stop request, then promotes the service to the
 * foreground using the low-importance channel created in onCreate, and only then starts the
 * paired-only work. Socket events become package-scoped broadcasts, so other app components
 * receive playlist, reboot and screen-config updates. onDestroy cancels the scheduled check and
 * disconnects the socket.
 */
package com.dallezo.signageplayer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.LifecycleService
import com.dallezo.signageplayer.MainActivity
import com.dallezo.signageplayer.R
import com.dallezo.signageplayer.network.SocketManager
import com.dallezo.signageplayer.update.UpdateManager
import com.dallezo.signageplayer.util.StorageManager

class SignageService : LifecycleService() {

    /**
     * Created in onCreate, so onStartCommand can read pairing data from it on every start.
     */
    private lateinit var storageManager: StorageManager
    /**
     * Holds the one live socket; it is replaced on each reconnect and set to null in onDestroy.
     */
    private var socketManager: SocketManager? = null

    companion object {
        private const val TAG = "SignageService"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "signage_service_channel"

        const val ACTION_START = "com.dallezo.signageplayer.START_SERVICE"
        const val ACTION_STOP = "com.dallezo.signageplayer.STOP_SERVICE"
    }

    override fun onCreate() {
        super.onCreate()
        storageManager = StorageManager(this)
        createNotificationChannel()
        Log.i(TAG, "SignageService created")
    }

    /**
     * Can run many times during one service lifetime, on each start request and on sticky restarts
     * with a null intent, so the steps below are written to be repeated.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // A null intent and ACTION_START both fall through to the normal start path; only
        // ACTION_STOP returns here.
        when (intent?.action) {
            ACTION_STOP -> {
                stopSelf()
                // Not sticky, so the system does not recreate a service that was stopped on
                // purpose.
                return START_NOT_STICKY
            }
        }

        // Start as foreground service with a low-priority notification
        try {
            // On Android 14+ (API 34 / UPSIDE_DOWN_CAKE) the foreground service type must be given;
            // the special-use type is used here.
            val foregroundType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else {
                0  // No type required pre-Android 14
            }
            // A failure here is logged and swallowed, so the paired work below still runs even if
            // foreground promotion is refused.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                createNotification(),
                foregroundType
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start foreground", e)
        }

        // Connect socket if device is paired
        if (storageManager.isPaired) {
            // Limits the startup report to once per service instance even though onStartCommand
            // repeats; the flag is an instance field, so a recreated service reports again.
            if (!startupReported) {
                startupReported = true
                UpdateManager.reportStartup(this)
            }
            // Calling this on every start is harmless because startUpdateChecks removes any
            // pending tick first.
            startUpdateChecks()
            try {
                // connectSocket disconnects the previous manager itself, so repeated starts do not
                // stack connections.
                connectSocket()
            } catch (e: Exception) {
                Log.w(TAG, "Socket connect failed (offline?): ${e.message}")
            }
        }

        // Asks the system to restart the service after it is killed; the restart arrives with a
        // null intent and takes the normal start path.
        return START_STICKY
    }

    private var startupReported = false
    /**
     * Bound to the main looper, so every update tick runs on the main thread.
     */
    private val updateHandler = Handler(Looper.getMainLooper())

    private fun startUpdateChecks() {
        // Removing first keeps at most one tick queued; without it, each start command would add
        // another chain of checks.
        updateHandler.removeCallbacks(updateTick)
        updateHandler.postDelayed(updateTick, 2 * 60_000L) // first check at +2min
    }

    /**
     * Reschedules itself on each run, so the chain continues until removeCallbacks in
     * startUpdateChecks or onDestroy.
     */
    private val updateTick = object : Runnable {
        override fun run() {
            UpdateManager.checkAsync(this@SignageService)
            updateHandler.postDelayed(this, 6 * 3600_000L) // every 6 hours
        }
    }

    /**
     * Needs both stored credentials; if either is empty it returns before touching the existing
     * connection.
     */
    private fun connectSocket() {
        val screenId = storageManager.screenId
        val deviceKey = storageManager.deviceKey
        if (screenId.isEmpty() || deviceKey.isEmpty()) {
            Log.w(TAG, "Cannot connect socket: missing screenId or deviceKey")
            return
        }

        // Drops the old connection before building a new one, so only one socket stays open.
        socketManager?.disconnect()
        val manager = SocketManager().apply {
            // Receivers get the payload as a string extra, and setPackage keeps the broadcast
            // inside this app.
            onPlaylistUpdate = { data ->
                // Forward within the app via broadcast
                Log.i(TAG, "Playlist update received in service")
                val intent = Intent("com.dallezo.signageplayer.PLAYLIST_UPDATE")
                intent.putExtra("data", data.toString())
                intent.setPackage(packageName)
                sendBroadcast(intent)
            }
            // Passes true, unlike the periodic tick, which uses the default.
            onAppUpdateCheck = {
                // Immediate update check
                UpdateManager.checkAsync(this@SignageService, true)
            }
            // The service does not reboot itself; it only forwards the command as an in-app
            // broadcast for another component to act on.
            onReboot = {
                Log.i(TAG, "Reboot command received")
                val intent = Intent("com.dallezo.signageplayer.REBOOT")
                intent.setPackage(packageName)
                sendBroadcast(intent)
            }
            onScreenConfig = { data ->
                Log.i(TAG, "Screen config update received in service")
                val intent = Intent("com.dallezo.signageplayer.SCREEN_CONFIG")
                intent.putExtra("data", data.toString())
                intent.setPackage(packageName)
                sendBroadcast(intent)
            }
        }
        manager.connect(screenId, deviceKey)
        // Assigned only after connect returns; if connect throws, the exception reaches the catch
        // in onStartCommand.
        socketManager = manager
    }

    /**
     * Runs from onCreate, so the channel exists before createNotification builds against
     * CHANNEL_ID.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Signage Player Service",
            NotificationManager.IMPORTANCE_LOW  // Low importance = no sound, minimal prominence
        ).apply {
            description = "Keeps the digital signage player running"
            setShowBadge(false)
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        // Intent to open the app
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("DNexus Signage Player")
            .setContentText("Digital signage is running")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Returning null means the service cannot be bound; it is controlled only through start
     * intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }

    override fun onDestroy() {
        // Cancels the pending tick before teardown, so the handler does not call UpdateManager
        // after the service is gone.
        updateHandler.removeCallbacks(updateTick)
        socketManager?.disconnect()
        socketManager = null
        Log.i(TAG, "SignageService destroyed")
        super.onDestroy()
    }
}
