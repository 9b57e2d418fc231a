package com.dallezo.signageplayer

import android.app.Service
import android.content.Intent
import com.dallezo.signageplayer.service.SignageService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest : StandInTest() {

    @Test
    fun launcherStartsServiceWithItsNotification() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val started = shadowOf(app).nextStartedService
        assertEquals(SignageService.ACTION_START, started.action)
        val service = Robolectric.buildService(SignageService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }
}
