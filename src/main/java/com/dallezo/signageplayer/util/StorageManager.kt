/*
 * Stores the device identity, pairing state, display orientation and the last-known screen and
 * playlist in one private SharedPreferences file. Each property reads from prefs on every access
 * and writes with apply, so the object caches nothing and later reads see a write at once. Missing
 * strings read as empty and a missing pairing flag as false; orientation defaults to "landscape".
 * Screen is stored as Gson JSON, and the playlist as the raw JSON string it is given.
 */
package com.dallezo.signageplayer.util

import android.content.Context
import android.content.SharedPreferences
import com.dallezo.signageplayer.model.Screen
import com.google.gson.Gson

class StorageManager(context: Context) {

    /**
     * StorageManager instances opened from the same context share this file, so a value written by
     * one is seen by the others.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val PREFS_NAME = "dnexus_signage_prefs"
        private const val KEY_DEVICE_TEMP_ID = "device_temp_id"
        private const val KEY_DEVICE_KEY = "device_key"
        private const val KEY_SCREEN_ID = "screen_id"
        private const val KEY_IS_PAIRED = "is_paired"
        private const val KEY_ORIENTATION = "orientation"
        private const val KEY_CACHED_PLAYLIST_JSON = "cached_playlist_json"
        /** Last-known Screen, cached locally as JSON. */
        private const val KEY_CACHED_SCREEN = "cached_screen"
    }

    // --- Device Identity ---

    var deviceTempId: String
        get() = prefs.getString(KEY_DEVICE_TEMP_ID, "") ?: ""
        set(value) { prefs.edit().putString(KEY_DEVICE_TEMP_ID, value).apply() }

    /**
     * Empty until set; SignageService will not open a socket while this or screenId is empty.
     */
    var deviceKey: String
        get() = prefs.getString(KEY_DEVICE_KEY, "") ?: ""
        set(value) { prefs.edit().putString(KEY_DEVICE_KEY, value).apply() }

    var screenId: String
        get() = prefs.getString(KEY_SCREEN_ID, "") ?: ""
        set(value) { prefs.edit().putString(KEY_SCREEN_ID, value).apply() }

    // --- Pairing State ---

    var isPaired: Boolean
        get() = prefs.getBoolean(KEY_IS_PAIRED, false)
        set(value) { prefs.edit().putBoolean(KEY_IS_PAIRED, value).apply() }

    /**
     * Falls back to "landscape" when the key is absent or holds a null string.
     */
    var orientation: String
        get() = prefs.getString(KEY_ORIENTATION, "landscape") ?: "landscape"
        set(value) { prefs.edit().putString(KEY_ORIENTATION, value).apply() }

    // --- Cached last-known screen payload ---

    fun saveCachedScreen(screen: Screen) {
        // Serialises the whole Screen with Gson, replacing any earlier copy.
        prefs.edit().putString(KEY_CACHED_SCREEN, gson.toJson(screen)).apply()
    }

    fun getCachedScreen(): Screen? {
        val json = prefs.getString(KEY_CACHED_SCREEN, null) ?: return null
        // Unreadable or incompatible JSON gives null rather than an exception, the same result as
        // when nothing was cached.
        return try { gson.fromJson(json, Screen::class.java) } catch (_: Exception) { null }
    }

    // --- Cached Playlist JSON ---

    fun saveCachedPlaylistJson(json: String) {
        prefs.edit().putString(KEY_CACHED_PLAYLIST_JSON, json).apply()
    }

    fun getCachedPlaylistJson(): String? {
        return prefs.getString(KEY_CACHED_PLAYLIST_JSON, null)
    }

    // --- Utility ---

    fun generateDeviceTempId(): String {
        // Reuses the stored id, so repeated calls return the same value until clearAll.
        val existing = deviceTempId
        if (existing.isNotEmpty()) return existing

        // Joins the current time in milliseconds with a random four-digit number, giving a value
        // such as "android_<millis>_4821".
        val newId = "android_${System.currentTimeMillis()}_${(1000..9999).random()}"
        deviceTempId = newId
        return newId
    }

    fun clearAll() {
        // Wipes every key, identity and pairing included, so isPaired then reads false and the
        // next generateDeviceTempId call creates a new id.
        prefs.edit().clear().apply()
    }
}
