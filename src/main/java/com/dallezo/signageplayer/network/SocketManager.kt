/*
 * Opens one Socket.IO connection that authenticates with a screen id and device key in the
 * handshake auth map. It hands four server events to callbacks that the owner assigns.
 */
package com.dallezo.signageplayer.network

import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

/**
 * One Socket.IO connection to the server, identified by screenId and deviceKey in the handshake.
 */
class SocketManager {

    companion object {
        const val SERVER_URL = "http://localhost:3000"
    }

    /**
     * Callbacks default to no-ops, so events arriving before they are assigned are ignored; set
     * them before calling connect.
     */
    var onPlaylistUpdate: (JSONObject) -> Unit = {}
    var onScreenConfig: (JSONObject) -> Unit = {}
    var onReboot: () -> Unit = {}
    var onAppUpdateCheck: () -> Unit = {}

    private var socket: Socket? = null

    fun connect(screenId: String, deviceKey: String) {
        val options = IO.Options().apply { auth = mapOf("screenId" to screenId, "deviceKey" to deviceKey) }
        socket = IO.socket(SERVER_URL, options).apply {
            // Payload events are passed on only when the first argument is a JSONObject; anything
            // else is dropped.
            on("playlist-update") { args -> (args.firstOrNull() as? JSONObject)?.let(onPlaylistUpdate) }
            on("screen-config") { args -> (args.firstOrNull() as? JSONObject)?.let(onScreenConfig) }
            on("reboot") { onReboot() }
            on("app-update-check") { onAppUpdateCheck() }
            connect()
        }
    }

    fun disconnect() {
        socket?.disconnect()
        socket = null
    }
}
