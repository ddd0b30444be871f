/*
 * Keeps the app's session, settings, live-channel lists and per-content watch progress in one
 * private SharedPreferences file. The password is the exception: it lives only in a companion
 * field for as long as the process runs. Properties read with fixed defaults and write either
 * synchronously through put, which uses commit, or asynchronously with apply. The favourite list,
 * the recent list and the progress map are stored as JSON strings, so each update reads the whole
 * value, changes it and writes it back. clear wipes the file but keeps the server base, and
 * defaultApiBase picks a base when none is stored.
 */
package com.taldalor.reelplay.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class SessionStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("reelplay_session", Context.MODE_PRIVATE)

    // Una contraseña guardada en claro por versiones anteriores se borra.
    init { prefs.edit().remove("password").apply() }

    /**
     * When unset this falls back to defaultApiBase(). The setter trims spaces and trailing
     * slashes, so " base// " is stored as "base".
     */
    var apiBase: String
        get() = prefs.getString("apiBase", defaultApiBase()).orEmpty()
        set(value) = put("apiBase", value.trim().trimEnd('/'))
    var accessToken: String
        get() = prefs.getString("accessToken", "").orEmpty()
        set(value) = put("accessToken", value)
    var refreshToken: String
        get() = prefs.getString("refreshToken", "").orEmpty()
        set(value) = put("refreshToken", value)
    /**
     * Returns "us" only when the key is absent; a stored empty string comes back unchanged.
     */
    var liveRegion: String
        get() = prefs.getString("liveRegion", null) ?: "us"
        set(value) = put("liveRegion", value)
    /**
     * Reads -1 when never set.
     */
    var introBootStamp: Long
        get() = prefs.getLong("introBootStamp", -1L)
        set(value) { prefs.edit().putLong("introBootStamp", value).apply() }
    var videoFill: Boolean
        get() = prefs.getBoolean("videoFill", true)
        set(value) { prefs.edit().putBoolean("videoFill", value).apply() }
    var email: String
        get() = prefs.getString("email", "").orEmpty()
        set(value) = put("email", value)
    /** Solo en memoria mientras dura el proceso: la contraseña no se escribe en el archivo de preferencias. */
    var password: String
        get() = sessionPassword
        set(value) { sessionPassword = value }
    var role: String
        get() = prefs.getString("role", "").orEmpty()
        set(value) = put("role", value)
    var displayName: String
        get() = prefs.getString("displayName", "").orEmpty()
        set(value) = put("displayName", value)

    /**
     * Needs a server base plus a token, or an email with the in-memory password. After a process
     * restart the password is empty, so an email alone no longer counts.
     */
    val isLoggedIn: Boolean get() = apiBase.isNotBlank() && (accessToken.isNotBlank() || refreshToken.isNotBlank() || (email.isNotBlank() && password.isNotBlank()))
    val isAdmin: Boolean get() = role == "ADMIN"

    /** Canales desbloqueados con el PIN de contenido adulto (+18), en este celular. */
    var adultUnlocked: Boolean
        get() = prefs.getBoolean("adultUnlocked", false)
        set(value) { prefs.edit().putBoolean("adultUnlocked", value).apply() }

    /** PIN para desbloquear adultos. Vacío = no configurado todavía. */
    var adultPin: String
        get() = prefs.getString("adultPin", "").orEmpty()
        set(value) { prefs.edit().putString("adultPin", value).apply() }

    /** Canales en vivo vistos recientemente, en este celular (más reciente primero). */
    fun recentLiveIds(): List<String> = runCatching {
        // A missing or malformed stored value gives an empty list through runCatching.
        val arr = JSONArray(prefs.getString("recentLive", "[]") ?: "[]")
        (0 until arr.length()).map { arr.getString(it) }
    }.getOrDefault(emptyList())

    /** Canales **FAV** (el usuario elige cuáles), en este celular. */
    fun favLiveIds(): List<String> = runCatching {
        val arr = JSONArray(prefs.getString("favLive", "[]") ?: "[]")
        (0 until arr.length()).map { arr.getString(it) }
    }.getOrDefault(emptyList())

    fun toggleFavLive(id: String) {
        val cur = favLiveIds()
        // Removes the id if present, otherwise puts it in front. take(100) then keeps the 100 most
        // recently added.
        val next = if (cur.contains(id)) cur.filter { it != id } else listOf(id) + cur
        prefs.edit().putString("favLive", JSONArray(next.take(100)).toString()).apply()
    }

    fun addRecentLive(id: String) {
        // Moves the id to the front without duplicates and keeps five. For example, [a,b,c,d,e]
        // plus c gives [c,a,b,d,e], and plus f gives [f,a,b,c,d].
        val next = (listOf(id) + recentLiveIds().filter { it != id }).take(5)
        prefs.edit().putString("recentLive", JSONArray(next).toString()).apply()
    }

    /** Última actualización que el usuario eligió omitir (versionCode). */
    fun skippedUpdateVersionCode(): Int = prefs.getInt("skippedUpdateVersionCode", 0)

    fun skipUpdateVersion(versionCode: Int) {
        prefs.edit().putInt("skippedUpdateVersionCode", versionCode).apply()
    }

    fun clear() {
        val base = apiBase
        // Everything is cleared before apiBase is rewritten, and a blank saved base becomes the
        // default. sessionPassword must be reset here because it is not in the file.
        prefs.edit().clear().commit()
        sessionPassword = ""
        apiBase = base.ifBlank { defaultApiBase() }
    }

    private fun put(key: String, value: String) {
        // commit blocks until the write finishes.
        prefs.edit().putString(key, value).commit()
    }

    fun useCurrentServer() {
        val current = defaultApiBase()
        // Writes only when the stored base differs, so no extra commit happens.
        if (apiBase != current) apiBase = current
    }

    fun putLocalProgress(contentId: String, kind: String, positionSeconds: Int, durationSeconds: Int) {
        // Replaces the whole entry and stamps updatedAt with the current time, which
        // listLocalProgress sorts on.
        val root = JSONObject(prefs.getString("watchProgress", "{}") ?: "{}")
        root.put(contentId, JSONObject()
            .put("kind", kind)
            .put("positionSeconds", positionSeconds)
            .put("durationSeconds", durationSeconds)
            .put("updatedAt", System.currentTimeMillis()))
        put("watchProgress", root.toString())
    }

    fun getLocalProgressSeconds(contentId: String): Int {
        val root = JSONObject(prefs.getString("watchProgress", "{}") ?: "{}")
        // Unknown content returns 0, as does an entry without positionSeconds.
        val item = root.optJSONObject(contentId) ?: return 0
        return item.optInt("positionSeconds")
    }

    fun clearLocalProgress(contentId: String) {
        val root = JSONObject(prefs.getString("watchProgress", "{}") ?: "{}")
        if (!root.has(contentId)) return
        root.remove(contentId)
        put("watchProgress", root.toString())
    }

    fun listLocalProgress(): List<LocalWatchProgress> {
        val root = JSONObject(prefs.getString("watchProgress", "{}") ?: "{}")
        val out = mutableListOf<LocalWatchProgress>()
        val keys = root.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val item = root.optJSONObject(key) ?: continue
            val pos = item.optInt("positionSeconds")
            val dur = item.optInt("durationSeconds")
            // Positions under 8 seconds are left out.
            if (pos < 8) continue
            // With a known duration, entries within 30 seconds of the end or at 92% or more are
            // dropped. For 600 s, 560 is dropped (0.933) and 540 is kept. A duration of 0 skips
            // this check.
            if (dur > 0 && (pos >= dur - 30 || pos.toDouble() / dur >= 0.92)) continue
            out += LocalWatchProgress(key, item.optString("kind"), pos, dur, item.optLong("updatedAt"))
        }
        return out.sortedByDescending { it.updatedAt }
    }

    companion object {
        /**
         * Shared by every SessionStore instance and reset only by clear or by the process ending.
         */
        private var sessionPassword = ""
        const val LAN_URL = "http://10.177.42.205:3000"
        const val CLOUD_URL = "https://api-host.example"
        fun defaultApiBase(): String {
            // Checks Build fingerprint, model and manufacturer text. Emulators get a local
            // development base and other devices get CLOUD_URL.
            val isEmulator = Build.FINGERPRINT.lowercase(Locale.ROOT).contains("generic") ||
                Build.MODEL.contains("Emulator", ignoreCase = true) ||
                Build.MANUFACTURER.contains("Genymotion", ignoreCase = true)
            return if (isEmulator) "http://10.0.2.2:3000" else CLOUD_URL
        }
    }
}
