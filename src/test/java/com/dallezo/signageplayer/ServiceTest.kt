/*
 * Runs SignageService against the Node server started by StandInTest. The tests cover the
 * launcher's start intent, a single startup report, the socket connection, the delayed update
 * check, stop handling and the path from server events to the running activity. emit("ping")
 * returns how many sockets joined screen-1, so it works as a connection probe.
 */
package com.dallezo.signageplayer

import android.app.Service
import android.content.Intent
import android.content.pm.ActivityInfo
import com.dallezo.signageplayer.service.SignageService
import com.dallezo.signageplayer.util.StorageManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServiceTest : StandInTest() {

    /**
     * Builds a fresh service and delivers one start command with start id 1.
     */
    private fun startService(intent: Intent = Intent(SignageService.ACTION_START)) =
        Robolectric.buildService(SignageService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun launcherStartsServiceWithItsNotification() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val started = shadowOf(app).nextStartedService
        assertEquals(SignageService.ACTION_START, started.action)
        assertNotNull(shadowOf(startService(started).get()).lastForegroundNotification)
    }

    @Test
    fun pairedServiceReportsOnceConnectsAndChecksAfterTwoMinutes() {
        pair()
        request("/admin/releases?versionCode=2", "apk")
        // A second start command must not produce a second "started" report.
        val service = startService().startCommand(0, 2)
        waitFor { emit("ping") == 1 }
        // At 119 seconds no check has run, so only the startup report and the marker exist. One
        // more second triggers the check that installs version 2.
        shadowMainLooper().idleFor(Duration.ofSeconds(119))
        assertEquals(listOf("started", "done"), mark())
        shadowMainLooper().idleFor(Duration.ofSeconds(1))
        waitFor { "installing" in reports() }
        service.destroy()
    }

    @Test
    fun stopEndsServiceSocketAndChecks() {
        pair()
        request("/admin/releases?versionCode=2", "apk")
        val service = startService()
        waitFor { emit("ping") == 1 }
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(Intent(SignageService.ACTION_STOP), 0, 2))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        waitFor { emit("ping") == 0 }
        // Three idle minutes after stopping produce no check reports, so stopping also ends the
        // scheduled checks.
        shadowMainLooper().idleFor(Duration.ofMinutes(3))
        assertEquals(listOf("started", "done"), mark())
    }

    @Test
    fun serverEventsReachTheRunningPlayer() {
        pair()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = startService()
        waitFor { emit("ping") == 1 }
        val storage = StorageManager(app)
        emit("playlist-update", """{"items":[1]}""")
        // The main looper is drained on every poll because the activity's receiver runs on it.
        waitFor { shadowMainLooper().idle(); storage.getCachedPlaylistJson() == """{"items":[1]}""" }
        emit("screen-config", """{"id":"s1","name":"Lobby","orientation":"portrait"}""")
        waitFor { shadowMainLooper().idle(); storage.getCachedScreen()?.name == "Lobby" }
        assertEquals("portrait", storage.orientation)
        // A screen-config payload changes both the stored orientation and the activity's requested
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.get().requestedOrientation)
        emit("app-update-check")
        // No release is queued, and an unforced check with nothing newer stays silent. The
        // up_to_date report therefore shows that the server-triggered check runs as forced.
        waitFor { "up_to_date" in reports() }
        service.destroy()
    }

    @Test
    fun noConnectionWithoutDeviceKey() {
        pair(deviceKey = "")
        val service = startService()
        // A fixed wait is used because the test checks that no connection ever appears.
        Thread.sleep(1000)
        assertEquals(0, emit("ping"))
        service.destroy()
    }
}
