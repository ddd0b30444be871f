package com.taldalor.reelplay.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Wi-Fi setup helpers: switch Wi-Fi on/off, check the permissions needed to read Wi-Fi state,
 * scan nearby networks with signal/connection status, and connect to a chosen network.
 */
object WifiSetup {

    /**
     * level is a 0–4 bar count, and connected is true when ssid equals the SSID currently reported
     * as joined.
     */
    data class Net(val ssid: String, val secured: Boolean, val sae: Boolean, val level: Int, val connected: Boolean)

    private fun wm(ctx: Context) =
        ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun wifiOn(context: Context): Boolean = runCatching { wm(context).isWifiEnabled }.getOrDefault(false)
    /**
     * Any failure is swallowed, so callers should re-read wifiOn rather than assume the switch
     * took effect.
     */
    fun setWifi(context: Context, on: Boolean) { runCatching { wm(context).isWifiEnabled = on } }

    /** permissions we still need to read Wi-Fi state / scan. */
    fun permsNeeded(context: Context): List<String> {
        val all = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (Build.VERSION.SDK_INT >= 33) all += Manifest.permission.NEARBY_WIFI_DEVICES
        return all.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    }

    /**
     * The system reports the SSID in quotes, or "<unknown ssid>" when it cannot be read; both
     * cases collapse to "" here.
     */
    fun currentSsid(context: Context): String =
        runCatching { wm(context).connectionInfo?.ssid }.getOrNull()
            ?.trim('"')?.takeIf { it.isNotBlank() && it != "<unknown ssid>" } ?: ""

    /** Scan and return networks keyed by SSID (strongest BSSID each), flagged as secured when the
     *  capabilities mention WPA, WEP, SAE, PSK or EAP. Scans twice before reading the results. */
    suspend fun scan(context: Context): List<Net> = withContext(Dispatchers.IO) {
        val m = wm(context); val connected = currentSsid(context)
        var raw = emptyList<ScanResult>()
        repeat(2) { i ->
            @Suppress("DEPRECATION") runCatching { m.startScan() }   // nudge a fresh scan
            delay(if (i == 0) 1500L else 900L)                      // give radios time to actually scan
            raw = runCatching { m.scanResults }.getOrDefault(emptyList())
            if (raw.isNotEmpty()) return@repeat
        }
        // Drops blank SSIDs and placeholder names starting with "<".
        raw.filter { it.SSID.isNotBlank() && !it.SSID.startsWith("<") }
            .groupBy { it.SSID }
            .map { (ssid, rs) ->
                val r = rs.maxByOrNull { it.level } ?: rs.first()
                // Null capabilities count as an open network.
                val cap = r.capabilities ?: ""
                // Substring match, so "WPA" also covers WPA2 and WPA3 entries.
                val secured = listOf("WPA", "WEP", "SAE", "PSK", "EAP").any { cap.contains(it) }
                Net(ssid, secured, cap.contains("SAE"),
                    WifiManager.calculateSignalLevel(r.level, 5).coerceIn(0, 4), ssid == connected)
            }
            .sortedWith(compareByDescending<Net> { it.connected }.thenByDescending { it.level })
    }

    /** Suggest-connect to [ssid]. Returns true if the system accepted the request. */
    fun connect(context: Context, ssid: String, password: String, secured: Boolean, sae: Boolean): Boolean {
        val m = wm(context)
        return if (Build.VERSION.SDK_INT >= 29) {
            val b = WifiNetworkSuggestion.Builder().setSsid(ssid)
            // SAE with a blank password falls through to WPA2 if secured; open networks get no
            // passphrase.
            if (sae && password.isNotBlank()) b.setWpa3Passphrase(password)
            else if (secured) b.setWpa2Passphrase(password)
            val s = b.build()
            // Removing first lets the same SSID be re-added with a new password instead of being
            // rejected as a duplicate.
            runCatching { m.removeNetworkSuggestions(listOf(s)) }
            m.addNetworkSuggestions(listOf(s)) == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS
        } else {
            @Suppress("DEPRECATION") run {
                val cfg = WifiConfiguration().apply {
                    // This API expects the SSID and passphrase wrapped in literal quotes.
                    SSID = "\"$ssid\""
                    if (!secured) allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) else preSharedKey = "\"$password\""
                }
                // -1 means the system refused the configuration.
                val id = m.addNetwork(cfg); if (id == -1) false else {
                    m.disconnect(); m.enableNetwork(id, true); m.reconnect(); true
                }
            }
        }
    }

    /** Saves [net] with [password] through [connect]; true if the system accepted it. */
    fun saveNetwork(context: Context, net: Net, password: String): Boolean = connect(context, net.ssid, password, net.secured, net.sae)

    /** Poll until we're on [ssid] (or timeout). */
    suspend fun awaitConnected(context: Context, ssid: String, timeoutMs: Long = 12_000): Boolean = withContext(Dispatchers.IO) {
        // With the defaults, 12 000 ms at 800 ms per poll gives about 15 checks.
        val until = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < until) {
            if (currentSsid(context) == ssid) return@withContext true
            delay(800)
        }
        false
    }
}
