package com.taldalor.reelplay.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

// Guía del proveedor: GET {apiBase}/api/v1/live/epg (Bearer) → {"data":[{"channelId","title","start","end"}]}, start/end en epoch s o ms.
object ProviderEpg {
    /** Ahora/Siguiente de un canal; rangos "HH:mm–HH:mm", vacíos si no hay programa. */
    class NowNext(val nowTitle: String, val nowRange: String, val nextTitle: String, val nextRange: String)

    private class Entry(val channelId: String, val title: String, val start: Long, val end: Long)

    /** Sesión con la que se pide la guía; ReelplayApi se registra al crearse. */
    internal var api: ReelplayApi? = null

    private const val TTL_MS = 10 * 60_000L

    fun nowNext(context: Context, channels: List<LiveChannel>): Map<String, NowNext> = nowNextFor(context.cacheDir, channels)

    /** Por id de canal: el programa en emisión y el siguiente; canales sin guía no aparecen. */
    fun nowNextFor(cacheDir: File, channels: List<LiveChannel>): Map<String, NowNext> {
        val byChannel = guide(cacheDir).groupBy { it.channelId }
        val now = System.currentTimeMillis()
        val out = LinkedHashMap<String, NowNext>()
        for (ch in channels) {
            val list = byChannel[ch.id]?.sortedBy { it.start } ?: continue
            val cur = list.firstOrNull { it.start <= now && now < it.end }
            val next = list.firstOrNull { it.start >= (cur?.end ?: now) }
            if (cur == null && next == null) continue
            out[ch.id] = NowNext(cur?.title.orEmpty(), range(cur), next?.title.orEmpty(), range(next))
        }
        return out
    }

    /** Canales vivos cuyo programa a la hora [ts] nombra a los dos equipos (palabras completas). */
    fun channelsForEventExact(home: String, away: String, ts: Long, cacheDir: File): List<LiveChannel> {
        val h = LiveCatalog.normTeam(home)
        val a = LiveCatalog.normTeam(away)
        if (h.isBlank() || a.isBlank() || ts <= 0L) return emptyList()
        val at = millis(ts)
        val ids = guide(cacheDir)
            .filter { it.start <= at && at < it.end }
            .filter { val n = LiveCatalog.normTeam(it.title); LiveCatalog.hasWord(n, h) && LiveCatalog.hasWord(n, a) }
            .map { it.channelId }
            .distinct()
        val missing = ids.filter { it !in LiveCatalog.byId }
        if (missing.isNotEmpty()) runCatching { api?.loadLiveIds(missing) }
        return ids.mapNotNull { LiveCatalog.byId[it] }.filter { it.alive }
    }

    private fun range(e: Entry?): String {
        if (e == null) return ""
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        return fmt.format(Date(e.start)) + "–" + fmt.format(Date(e.end))
    }

    // Epoch en segundos (menos de 12 cifras) pasa a milisegundos.
    private fun millis(v: Long): Long = if (v in 1 until 100_000_000_000L) v * 1000L else v

    /** Guía en caché (cacheDir/provider_epg.json) mientras sea reciente; si no, se pide al servidor. */
    @Synchronized
    private fun guide(cacheDir: File): List<Entry> {
        val file = File(cacheDir, "provider_epg.json")
        val fresh = file.exists() && System.currentTimeMillis() - file.lastModified() < TTL_MS
        val text = (if (fresh) runCatching { file.readText() }.getOrNull() else null)
            ?: runCatching { api?.loadProviderEpg()?.toString() }.getOrNull()?.also { t -> runCatching { file.writeText(t) } }
            ?: runCatching { file.readText() }.getOrNull()
            ?: return emptyList()
        val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("channelId")
            val start = millis(o.optLong("start"))
            val end = millis(o.optLong("end"))
            if (id.isBlank() || end <= start) null else Entry(id, o.optString("title"), start, end)
        }
    }
}
