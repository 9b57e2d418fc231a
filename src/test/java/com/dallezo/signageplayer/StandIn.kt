/*
 * Test base that runs the Node server in stubs/server as a child process around each test. It
 * wraps the server's admin HTTP endpoints for pairing state, queued releases, emitted socket
 * events and received OTA reports.
 */
package com.dallezo.signageplayer

import android.app.Application
import com.dallezo.signageplayer.update.UpdateManager
import com.dallezo.signageplayer.util.StorageManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import java.net.URL

/** Starts a fresh stand-in server (stubs/server) around each test and talks to it. */
abstract class StandInTest {
    val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: Process

    @Before
    fun startServer() {
        server = ProcessBuilder("node", "stubs/server/server.js").redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // The server counts as ready once its reports endpoint answers.
        waitFor { runCatching { request("/admin/reports") }.isSuccess }
    }

    @After
    fun stopServer() {
        server.destroy()
        // Waiting for the process to exit lets the next test start its own server cleanly.
        server.waitFor()
    }

    /**
     * Writes the identity that the service and the reports read; an empty deviceKey drives the
     * no-connection path.
     */
    fun pair(deviceKey: String = "key-1") = StorageManager(app).apply {
        isPaired = true
        screenId = "screen-1"
        this.deviceKey = deviceKey
    }

    fun request(path: String, body: String? = null): String {
        val conn = URL("http://localhost:3000$path").openConnection()
        // A body turns the request into a POST; without one it stays a GET.
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.getOutputStream().use { it.write(body.toByteArray()) }
        }
        return conn.getInputStream().reader().readText()
    }

    /** Emits to screen-1 and answers how many sockets it reached. */
    fun emit(event: String, data: String? = null) =
        JSONObject(request("/admin/emit", """{"screenId":"screen-1","event":"$event","data":$data}""")).getInt("sockets")

    fun reports(): List<String> {
        val all = JSONArray(request("/admin/reports"))
        return (0 until all.length()).map { all.getJSONObject(it).getString("status") }
    }

    /** Queues a report behind all update work, so that its arrival means that work is done. */
    fun mark(): List<String> {
        // For example, with one earlier marker it waits for the second, so old markers cannot
        // satisfy the wait.
        val count = reports().count { it == "done" } + 1
        UpdateManager.report(app, "done", "")
        waitFor { reports().count { it == "done" } == count }
        return reports()
    }

    fun waitFor(condition: () -> Boolean) {
        // Gives up after about ten seconds: 100 tries, 100 ms apart.
        repeat(100) {
            if (condition()) return
            Thread.sleep(100)
        }
        fail("condition not met in time")
    }
}
