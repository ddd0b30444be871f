package com.taldalor.reelplay.data

import android.content.Context
import android.provider.Settings
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

private val leagueTableCache = mutableMapOf<String, List<LeagueRow>>()

// Fallback a ESPN (sin key): ids de liga SportsDB → slug de ESPN
private val espnLeague = mapOf(
    "4328" to "eng.1", "4329" to "eng.2", "4335" to "esp.1", "4332" to "ita.1", "4331" to "ger.1", "4334" to "fra.1",
    "4337" to "ned.1", "4344" to "por.1", "4330" to "sco.1", "4395" to "sco.2", "4338" to "bel.1", "4339" to "tur.1",
    "4340" to "den.1", "4347" to "swe.1", "4358" to "nor.1", "4350" to "mex.1", "4346" to "usa.1", "4406" to "arg.1",
    "4497" to "col.1", "4480" to "uefa.champions", "4481" to "uefa.europa",
)

// Cliente JSON: IPv4-first, HTTP/1.1 y caché opcional en disco
private fun cloudClient(connectSeconds: Long, readSeconds: Long, cacheDir: File? = null): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(connectSeconds, TimeUnit.SECONDS)
        .readTimeout(readSeconds, TimeUnit.SECONDS)
        .writeTimeout(readSeconds, TimeUnit.SECONDS)
        .callTimeout(connectSeconds + readSeconds, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                val all = Dns.SYSTEM.lookup(hostname)
                val v4 = all.filterIsInstance<Inet4Address>()
                // Prefers IPv4 addresses but returns the full list when the host has only IPv6, so
                // the filter never empties the lookup.
                return v4.ifEmpty { all }
            }
        })
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", "REELPLAY-Android/1.0.8")
                    .header("Accept", "application/json")
                    .build(),
            )
        }
        .cache(cacheDir?.let { Cache(File(it, "http"), 64L * 1024 * 1024) })
        .build()

// Cliente p/ stream: solo conexión/escritura con timeout, SIN timeout de lectura → un corte momentáneo no tumba la peli.
// SIN caché, conexiones keep-alive REUTILIZADAS (pool ancho).
fun mediaCloudClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES)) // mantiene conexión viva → evita re-handshake
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                val all = Dns.SYSTEM.lookup(hostname)
                val v4 = all.filterIsInstance<Inet4Address>()
                return v4.ifEmpty { all }
            }
        })
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", "REELPLAY-Android/1.1.3")
                    .header("Accept", "*/*")
                    .header("Accept-Encoding", "identity")
                    .build(),
            )
        }
        .cache(null)
        .build()

fun remainingDays(endsAt: String?): Int {
    if (endsAt == null) return 0
    val end = isoMillis(endsAt)
    val now = System.currentTimeMillis()
    if (end <= now) return 0
    // Rounds up to whole days, so 1 ms left gives 1 and 86_400_001 ms gives 2. Past or unparseable
    // dates give 0.
    return ((end - now + 86_399_999L) / 86_400_000L).toInt()
}

/**
 * A null endsAt parses to 0, so the result is 0 and never negative.
 */
fun remainingMs(endsAt: String?): Long = (isoMillis(endsAt ?: "") - System.currentTimeMillis()).coerceAtLeast(0L)

fun remainingHoursLabel(endsAt: String?): String {
    val ms = remainingMs(endsAt)
    // The hour label is only for 0 < ms < 24 h. Otherwise it is empty and the caller falls back to
    // counting days.
    if (ms <= 0L || ms >= 86_400_000L) return ""
    val hours = ms / 3_600_000L
    // Minutes round up, so 1 ms left reads "1 min".
    val mins = ((ms % 3_600_000L) + 59_999L) / 60_000L
    return when {
        hours > 0 -> if (mins > 0) "$hours h $mins min" else "$hours h"
        else -> "$mins min"
    }
}

fun remainingLabel(account: MemberAccount): String {
    // Admin wins over suspension, and suspension wins over an active plan.
    if (account.isAdmin) return "Ilimitado"
    if (account.accountSuspended) return "Suspendida"
    return when {
        account.planActive -> {
            val d = account.daysLeft
            val hourLeft = remainingHoursLabel(account.endsAt)
            when {
                // When under 24 h remain, hours and minutes take priority over the day count.
                hourLeft.isNotEmpty() -> "Quedan $hourLeft"
                d <= 0 -> "Vence hoy"
                d == 1 -> "1 día"
                else -> "$d días"
            }
        }
        account.membershipStatus == "SUSPENDED" -> "Cancelada"
        else -> "Sin plan"
    }
}

fun isoMillis(iso: String): Long {
    // The literal text "null" counts as absent. 0 is treated as already expired by the callers.
    if (iso.isBlank() || iso == "null") return 0L
    return runCatching {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // take(19) cuts off fractional seconds and any zone suffix, and the time is read as UTC. A
        // parse failure gives 0.
        fmt.parse(iso.take(19))?.time ?: 0L
    }.getOrDefault(0L)
}

internal fun formatPlanDate(iso: String?): String {
    if (iso.isNullOrBlank() || iso == "null") return ""
    val parts = iso.take(10).split("-")
    if (parts.size != 3) return iso.take(10)
    val months = arrayOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
    val month = parts[1].toIntOrNull() ?: return iso.take(10)
    // The day prints without a leading zero ("05" becomes "5") and the month as a Spanish
    // abbreviation.
    return "${parts[2].toInt()} ${months[month - 1]} ${parts[0]}"
}

fun androidId(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

fun XtItem.toDemo(series: Boolean, group: String) = DemoTitle(
    id = id,
    title = title,
    year = year?.toString().orEmpty(),
    kind = if (series) DemoTitle.Kind.SERIES else DemoTitle.Kind.MOVIE,
    category = group,
    rating = "",
    synopsis = synopsis,
    genres = "",
    runtime = "",
    poster = poster,
    xtId = id,
    groups = listOf(group),
)

internal fun loadLeagueTable(leagueId: String, season: String): List<LeagueRow> {
    // Only non-empty tables are cached, so an empty result is fetched again on the next call.
    leagueTableCache[leagueId]?.takeIf { it.isNotEmpty() }?.let { return it }
    val rows = loadLeagueTableNet(leagueId, season)
    if (rows.isNotEmpty()) leagueTableCache[leagueId] = rows
    return rows
}

// SportsDB lookuptable (key "123"); seasonParam es "&s=<temporada>" o vacío (temporada actual)
private fun fetchLeagueTable(leagueId: String, seasonParam: String): List<LeagueRow> = runCatching {
    val response = mediaCloudClient().newCall(
        Request.Builder().url("https://www.thesportsdb.com/api/v1/json/123/lookuptable.php?l=$leagueId$seasonParam").build(),
    ).execute()
    // A non-2xx reply gives an empty list. Network or JSON exceptions also end up empty through
    // getOrDefault.
    if (!response.isSuccessful) return@runCatching emptyList()
    val body = response.body?.string().orEmpty()
    val arr = JSONObject(body).optJSONArray("table") ?: JSONArray()
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        LeagueRow(
            rank = o.optInt("intRank"), team = o.optString("strTeam"), played = o.optInt("intPlayed"),
            points = o.optInt("intPoints"), form = o.optString("strForm"),
            win = o.optInt("intWin"), draw = o.optInt("intDraw"), loss = o.optInt("intLoss"),
            gf = o.optInt("intGoalsFor"), ga = o.optInt("intGoalsAgainst"), diff = o.optInt("intGoalDifference"),
            badge = o.optString("strTeamBadge").ifBlank { o.optString("strBadge") },
        )
    }
}.getOrDefault(emptyList())

// Tabla de posiciones: SportsDB filtrada por temporada → si viene vacía, sin &s= (actual) → si tampoco, ESPN
internal fun loadLeagueTableNet(leagueId: String, season: String): List<LeagueRow> {
    val first = fetchLeagueTable(leagueId, if (season.isNotBlank()) "&s=$season" else "")
    if (first.isNotEmpty()) return first
    // With a blank season the first call already asked for the current season, so it is not
    // repeated.
    val second = if (season.isNotBlank()) fetchLeagueTable(leagueId, "") else first
    return second.ifEmpty { loadEspnTable(leagueId) }
}

fun loadEspnTable(leagueId: String): List<LeagueRow> {
    // Only leagues listed in espnLeague have an ESPN fallback. Others give an empty list.
    val slug = espnLeague[leagueId] ?: return emptyList()
    return runCatching {
        val response = mediaCloudClient().newCall(
            Request.Builder().url("https://site.api.espn.com/apis/v2/sports/soccer/$slug/standings").build(),
        ).execute()
        if (!response.isSuccessful) return@runCatching emptyList<LeagueRow>()
        val body = response.body?.string().orEmpty()
        val children = JSONObject(body).optJSONArray("children") ?: return@runCatching emptyList()
        val rows = mutableListOf<LeagueRow>()
        for (i in 0 until children.length()) {
            // ESPN can split a table into several children. Their rows are appended in order, and
            // children without standings are skipped.
            val entries = children.getJSONObject(i).optJSONObject("standings")?.optJSONArray("entries") ?: continue
            for (j in 0 until entries.length()) {
                val e = entries.getJSONObject(j)
                val stats = e.optJSONArray("stats")
                val team = e.optJSONObject("team")
                val logos = team?.optJSONArray("logos")
                // A stat that is missing, or a missing stats array, counts as 0.
                fun stat(name: String): Int {
                    if (stats == null) return 0
                    for (k in 0 until stats.length()) {
                        val s = stats.getJSONObject(k)
                        if (s.optString("name") == name) return s.optInt("value")
                    }
                    return 0
                }
                // Rank is the position within its own group's entries, so it restarts at 1 for
                // each child.
                rows += LeagueRow(
                    rank = j + 1, team = team?.optString("displayName").orEmpty(),
                    played = stat("gamesPlayed"), points = stat("points"), form = "",
                    win = stat("wins"), draw = stat("ties"), loss = stat("losses"),
                    gf = stat("pointsFor"), ga = stat("pointsAgainst"), diff = stat("pointDifferential"),
                    badge = logos?.optJSONObject(0)?.optString("href").orEmpty(),
                )
            }
        }
        rows
    }.getOrDefault(emptyList())
}

// SportsDB con temporada fija, solo posición, equipo, partidos, puntos y forma
fun loadLeagueTableOld(leagueId: String, season: String): List<LeagueRow> {
    val url = "https://www.thesportsdb.com/api/v1/json/123/lookuptable.php?l=$leagueId&s=$season"
    return runCatching {
        val response = mediaCloudClient().newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) return@runCatching emptyList<LeagueRow>()
        val body = response.body?.string().orEmpty()
        val arr = JSONObject(body).optJSONArray("table") ?: return@runCatching emptyList<LeagueRow>()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            LeagueRow(
                rank = o.optInt("intRank"), team = o.optString("strTeam"), played = o.optInt("intPlayed"),
                points = o.optInt("intPoints"), form = o.optString("strForm"),
            )
        }
    }.getOrDefault(emptyList())
}

// Canales de TV donde se emite un partido (ESPN scoreboard), cruzado por los nombres del evento
internal fun loadEspnBroadcast(leagueId: String, home: String, away: String): List<String> {
    val slug = espnLeague[leagueId] ?: return emptyList()
    return runCatching {
        val response = mediaCloudClient().newCall(
            Request.Builder().url("https://site.api.espn.com/apis/site/v2/sports/soccer/$slug/scoreboard").build(),
        ).execute()
        if (!response.isSuccessful) return@runCatching emptyList<String>()
        val body = response.body?.string().orEmpty()
        val events = JSONObject(body).optJSONArray("events") ?: return@runCatching emptyList<String>()
        // Words of 3 letters or fewer are dropped. Every remaining word of both names must appear
        // in some competitor name. If a name has no longer words, that side matches any event.
        val hw = home.lowercase().split(" ").filter { it.length > 3 }
        val aw = away.lowercase().split(" ").filter { it.length > 3 }
        val out = mutableListOf<String>()
        for (i in 0 until events.length()) {
            val comp = events.getJSONObject(i).optJSONArray("competitions")?.optJSONObject(0) ?: continue
            val comps = comp.optJSONArray("competitors") ?: continue
            val names = (0 until comps.length()).map {
                comps.getJSONObject(it).optJSONObject("team")?.optString("displayName")?.lowercase().orEmpty()
            }
            if (hw.all { w -> names.any { it.contains(w) } } && aw.all { w -> names.any { it.contains(w) } }) {
                // An event with no broadcasts is skipped, and any later matching event is still
                // checked.
                val bc = comp.optJSONArray("broadcasts") ?: continue
                for (j in 0 until bc.length()) {
                    val b = bc.getJSONObject(j)
                    // Both the broadcast names and the media short name are added, so the result
                    // can hold duplicates.
                    b.optJSONArray("names")?.let { n -> for (k in 0 until n.length()) out += n.getString(k) }
                    b.optJSONObject("media")?.optString("shortName")?.takeIf { it.isNotBlank() }?.let { out += it }
                }
            }
        }
        out
    }.getOrDefault(emptyList())
}
