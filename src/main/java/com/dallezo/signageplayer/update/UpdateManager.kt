/*
 * Polls the server's latest-release endpoint, downloads a newer APK, commits it through
 * PackageInstaller and posts every step as a status report. All checks and reports share one
 * single-thread executor, so they run one at a time in submission order. The pending version kept
 * in SharedPreferences links a download to the report made when the app next starts.
 */
package com.dallezo.signageplayer.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.dallezo.signageplayer.network.SocketManager.Companion.SERVER_URL
import com.dallezo.signageplayer.util.StorageManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Checks the server for a newer release, installs it through PackageInstaller and reports each
 * step. Network work runs in order on one background thread.
 */
object UpdateManager {
    private const val TAG = "OTA"
    private const val PREFS_NAME = "dnexus_ota"
    private const val KEY_PENDING_VC = "pending_vc"
    /**
     * A single thread keeps work in submission order, so a report queued last can signal that all
     * earlier checks and reports have finished.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun checkAsync(context: Context, force: Boolean = false) {
        executor.execute { check(context.applicationContext, force) }
    }

    fun reportStartup(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as Long.MAX_VALUE, which is never at or below the running version,
        // so a normal start reports "started". For example, pending 1 with running 1 reports
        // "installed" and clears the key, while pending 2 keeps it.
        val pending = prefs.getLong(KEY_PENDING_VC, Long.MAX_VALUE)
        if (pending <= runningVersion(context)) {
            prefs.edit().remove(KEY_PENDING_VC).apply()
            report(context, "installed", "Version $pending is running")
        } else {
            report(context, "started", "Player started")
        }
    }

    fun report(context: Context, status: String, message: String) {
        executor.execute { post(context.applicationContext, status, message) }
    }

    private fun check(context: Context, force: Boolean) {
        try {
            val latest = URL("$SERVER_URL/api/app/latest").openConnection() as HttpURLConnection
            // A 404 means no release. The empty object yields versionCode 0 below, which always
            // takes the nothing-newer branch.
            val release = if (latest.responseCode == 404) JSONObject() else JSONObject(latest.inputStream.reader().readText())
            val versionCode = release.optLong("versionCode")
            val running = runningVersion(context)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (versionCode <= running) {
                // Only a forced check reports when nothing is newer; routine checks stay silent.
                if (force) post(context, "up_to_date", "No version newer than $running")
                return
            }
            // Skips a version that was already downloaded once. Two unforced checks for version 2
            // install it once; a forced check installs it again.
            if (!force && prefs.getLong(KEY_PENDING_VC, 0) == versionCode) return
            post(context, "downloading", "Version $versionCode")
            val apk = URL(release.getString("url")).readBytes()
            // Recorded before committing, so that reportStartup can confirm the version once it
            // runs.
            prefs.edit().putLong(KEY_PENDING_VC, versionCode).apply()
            install(context, apk)
            // The commit is asynchronous; its outcome reaches InstallResultReceiver through the
            // PendingIntent, not this method.
            post(context, "installing", "Version $versionCode")
        } catch (e: Exception) {
            Log.w(TAG, "Update check failed", e)
            post(context, "failed", "Update: ${e.message}")
        }
    }

    private fun install(context: Context, apk: ByteArray) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.size.toLong()).use { it.write(apk) }
            // Using the session id as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras.
            val status = PendingIntent.getBroadcast(
                context, sessionId, Intent(context, InstallResultReceiver::class.java),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            session.commit(status.intentSender)
        }
    }

    private fun post(context: Context, status: String, message: String) {
        // Each report carries the stored identity and the running version code, both read fresh at
        // send time.
        val storage = StorageManager(context)
        val body = JSONObject().put("screenId", storage.screenId).put("deviceKey", storage.deviceKey)
            .put("versionCode", runningVersion(context)).put("status", status).put("message", message)
        try {
            val conn = URL("$SERVER_URL/api/devices/ota-status").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading responseCode sends the request. Failures are only logged, so a report is
            // never retried.
            Log.i(TAG, "Reported $status: HTTP ${conn.responseCode}")
        } catch (e: Exception) {
            Log.w(TAG, "Report $status failed: ${e.message}")
        }
    }

    private fun runningVersion(context: Context) =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
}
