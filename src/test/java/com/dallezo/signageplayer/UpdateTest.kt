/*
 * Drives UpdateManager against the local server and Robolectric's PackageInstaller. The tests
 * check which reports each path produces, what happens to the pending_vc key and how
 * InstallResultReceiver handles installer results.
 */
package com.dallezo.signageplayer

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.dallezo.signageplayer.update.InstallResultReceiver
import com.dallezo.signageplayer.update.UpdateManager
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

@RunWith(RobolectricTestRunner::class)
class UpdateTest : StandInTest() {
    private val ota get() = app.getSharedPreferences("dnexus_ota", Context.MODE_PRIVATE)

    @Test
    fun newerReleaseIsInstalledOnceUnlessForced() {
        // Queues release 2, which is newer than the running version 1.
        request("/admin/releases?versionCode=2", "apk")
        UpdateManager.checkAsync(app)
        UpdateManager.checkAsync(app)
        UpdateManager.checkAsync(app, force = true)
        // The second unforced check is skipped because pending_vc already equals 2; the forced
        // check downloads and installs again.
        assertEquals(listOf("downloading", "installing", "downloading", "installing", "done"), mark())
        assertEquals(2L, ota.getLong("pending_vc", 0))
        // Two committed sessions, one for each actual install.
        assertEquals(2, app.packageManager.packageInstaller.mySessions.size)
        // Robolectric's installer answers a commit without a status, which the receiver takes as a failure.
        shadowMainLooper().idle()
        assertFalse(ota.contains("pending_vc"))
        // Each of the two failed sessions is reported separately.
        waitFor { reports().count { it == "failed" } == 2 }
    }

    @Test
    fun nothingNewerIsReportedOnlyWhenForced() {
        // Version 1 equals the running version, so there is nothing newer.
        request("/admin/releases?versionCode=1", "apk")
        UpdateManager.checkAsync(app)
        UpdateManager.checkAsync(app, force = true)
        // Only the forced check reports.
        assertEquals(listOf("up_to_date", "done"), mark())
        assertTrue(app.packageManager.packageInstaller.mySessions.isEmpty())
    }

    @Test
    fun startupReportsInstalledOnceThePendingVersionRuns() {
        pair()
        ota.edit().putLong("pending_vc", 2).commit()
        // Pending 2 is above running 1, so it is reported as "started" and kept. Pending 1 then
        // reports "installed" and is removed.
        UpdateManager.reportStartup(app)
        ota.edit().putLong("pending_vc", 1).commit()
        UpdateManager.reportStartup(app)
        assertEquals(listOf("started", "installed", "done"), mark())
        assertFalse(ota.contains("pending_vc"))
        val report = JSONArray(request("/admin/reports")).getJSONObject(0)
        // Reports carry the paired identity and the running version code.
        assertEquals("screen-1 key-1 1", "${report["screenId"]} ${report["deviceKey"]} ${report["versionCode"]}")
    }

    @Test
    fun installerAskingForConfirmationShowsThePrompt() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action result must launch the installer's own confirmation intent and
        // report waiting_for_tap.
        InstallResultReceiver().onReceive(app, Intent().putExtra(Intent.EXTRA_INTENT, confirm)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        assertEquals(listOf("waiting_for_tap", "done"), mark())
    }
}
