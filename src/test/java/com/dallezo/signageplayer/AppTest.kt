/*
 * Robolectric tests for app behaviour that needs no server: restarting after a package update, the
 * device-owner guard on reboot, the manifest declaration of the admin receiver and StorageManager
 * persistence.
 */
package com.dallezo.signageplayer

import android.Manifest
import android.app.Application
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.dallezo.signageplayer.model.Screen
import com.dallezo.signageplayer.receiver.AdminReceiver
import com.dallezo.signageplayer.service.SignageService
import com.dallezo.signageplayer.util.StorageManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Targets the app's own package, then drains the main looper so receivers have run before the
     * assertions.
     */
    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        shadowMainLooper().idle()
    }

    @Test
    fun packageReplacedRestartsServiceAndPlayer() {
        // A package-added broadcast must start nothing. Only the app's own replacement restarts
        // the service with ACTION_START and relaunches MainActivity.
        broadcast(Intent.ACTION_PACKAGE_ADDED)
        assertNull(shadowOf(app).nextStartedService)
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals(SignageService.ACTION_START, shadowOf(app).nextStartedService.action)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun rebootOnlyAsDeviceOwner() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        broadcast(MainActivity.ACTION_REBOOT)
        // Without device ownership, the request leaves exactly one warning under the MainActivity
        // tag.
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity").size)
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(ComponentName(app, AdminReceiver::class.java))
        broadcast(MainActivity.ACTION_REBOOT)
        // Still one entry, so the device-owner reboot path adds no log line.
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity").size)
    }

    @Test
    fun adminReceiverIsDeclaredAsDeviceAdmin() {
        val pm = app.packageManager
        val info = pm.getReceiverInfo(ComponentName(app, AdminReceiver::class.java), PackageManager.GET_META_DATA)
        // A device admin receiver must be guarded by BIND_DEVICE_ADMIN and must point at its
        // policy XML through metadata.
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, info.permission)
        assertEquals(R.xml.device_admin, info.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))
    }

    @Test
    fun storageKeepsIdentityOrientationAndCachedScreen() {
        val storage = StorageManager(app)
        val id = storage.generateDeviceTempId()
        // The temporary id is generated once and returned unchanged on later calls.
        assertEquals(id, storage.generateDeviceTempId())
        assertEquals("landscape", storage.orientation)
        storage.saveCachedScreen(Screen("s1", "Lobby", "portrait"))
        assertEquals(Screen("s1", "Lobby", "portrait"), storage.getCachedScreen())
        // Corrupt JSON written straight into the prefs file must read back as null rather than
        // throw.
        app.getSharedPreferences("dnexus_signage_prefs", Context.MODE_PRIVATE).edit().putString("cached_screen", "{bad").commit()
        assertNull(storage.getCachedScreen())
        storage.clearAll()
        // clearAll also wipes the stored temp id.
        assertEquals("", storage.deviceTempId)
    }
}
