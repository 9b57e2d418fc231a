package com.dallezo.signageplayer

import android.app.Application
import com.dallezo.signageplayer.util.StorageManager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import java.net.HttpURLConnection
import java.net.URL

/** Starts a fresh stand-in server (stubs/server) around each test and talks to it. */
abstract class StandInTest {
    val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: Process

    @Before
    fun startServer() {
        server = ProcessBuilder("node", "stubs/server/server.js").redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        waitFor { runCatching { request("GET", "/admin/reports") }.isSuccess }
    }

    @After
    fun stopServer() {
        server.destroy()
        server.waitFor()
    }

    fun pair(screenId: String = "screen-1", deviceKey: String = "key-1") = StorageManager(app).apply {
        isPaired = true
        this.screenId = screenId
        this.deviceKey = deviceKey
    }

    fun request(method: String, path: String, body: ByteArray? = null): String {
        val conn = URL("http://localhost:3000$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body) }
        }
        return conn.inputStream.reader().readText()
    }

    fun emit(event: String, data: String? = null) =
        request("POST", "/admin/emit", """{"screenId":"screen-1","event":"$event"${data?.let { ",\"data\":$it" } ?: ""}}""".toByteArray())

    fun reports(): List<String> {
        val all = JSONArray(request("GET", "/admin/reports"))
        return (0 until all.length()).map { all.getJSONObject(it).getString("status") }
    }

    fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            shadowMainLooper().idle()
            if (condition()) return
            Thread.sleep(100)
        }
        fail("condition not met in time")
    }
}
