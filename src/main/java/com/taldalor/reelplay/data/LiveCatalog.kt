package com.taldalor.reelplay.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import java.net.URL
import java.text.Normalizer
import java.util.Calendar
import kotlin.math.abs

/** Palabras clave en nombres de canal. */
fun sportKeywordsFor(league: String): List<String> = sportChannelKeywords(league)

/**
 * Branches are tested in order and the first substring match wins, so a name that matches several
 * keys gets the earlier list. Each list puts a more specific channel name ahead of a shorter one
 * it contains, e.g. "tudn mx" before "tudn".
 */
private fun sportChannelKeywords(league: String): List<String> {
    // Lowercasing once makes every contains check case-insensitive, so all keys must be written in
    // lowercase.
    val l = league.lowercase()
    return when {
        l.contains("liga mx") || l.contains("ligamx") || l.contains("expansión") || l.contains("expansion") ->
            listOf("tudn mx", "tudn", "azteca 7", "canal 5", "espn 1 mx", "espn mx")
        l.contains("argentin") -> listOf("espn 1 arg", "tyc sports", "espn premium", "directv sports arg", "espn")
        l.contains("hondura") -> listOf("deportes tvc", "televicentro", "tsi", "todo deportes", "canal 5")
        l.contains("colombia") || l.contains("dimayor") -> listOf("win sports+ mas", "win sports +", "win sports", "espn 1 co", "espn")
        l.contains("chile") -> listOf("tnt sports premium", "tnt sports", "espn 2 cl", "directv sports chile")
        l.contains("peru") || l.contains("peruana") -> listOf("liga 1 max", "espn 1 peru", "espn 1 pe", "directv sports")
        l.contains("brazil") || l.contains("brasileir") -> listOf("premiere", "sportv", "sport tv", "band")
        l.contains("ecuador") -> listOf("directv ecuador", "directv sports", "espn")
        l.contains("uruguay") -> listOf("directv sports", "espn")
        l.contains("paraguay") -> listOf("directv sports", "espn")
        l.contains("venezuela") || l.contains("bolivia") -> listOf("directv sports", "espn")
        l.contains("la liga") || l.contains("laliga") || l.contains("spain") ->
            listOf("dazn la liga", "movistar", "espn 1 arg", "espn deportes", "espn")
        // "championship" contains "champions", so this branch must stay above the champions one or
        // the Championship would get the Champions list.
        l.contains("premier") || l.contains("england") || l.contains("championship") ->
            listOf("espn", "fox sports", "dsports")
        l.contains("champions") -> listOf("espn", "fox sports", "tnt sports", "directv sports")
        l.contains("europa league") -> listOf("espn", "fox sports", "directv sports")
        l.contains("serie a") || l.contains("italy") || l.contains("italian") ->
            listOf("dazn", "espn", "fox sports")
        l.contains("bundesliga") || l.contains("german") ->
            listOf("espn", "fox sports", "dsports")
        l.contains("ligue 1") || l.contains("france") || l.contains("french") ->
            listOf("espn", "bein", "dsports")
        l.contains("eredivisie") || l.contains("holland") || l.contains("dutch") ->
            listOf("espn", "dsports")
        l.contains("portugal") || l.contains("portuguese") ->
            listOf("sport tv", "espn", "dsports")
        l.contains("mls") || l.contains("major league") ->
            listOf("fox sports", "espn", "apple")
        l.contains("copa libertadores") -> listOf("fox sports", "espn", "bein", "directv sports")
        l.contains("sudamericana") -> listOf("espn", "directv sports")
        l.contains("eliminatoria") || l.contains("world cup") || l.contains("qualif") ->
            listOf("telemundo", "tudn", "espn", "directv sports")
        l.contains("copa america") || l.contains("nations league") ->
            listOf("tudn", "telemundo", "espn", "fox sports")
        // Checked last, so a name that also carries a country or competition key resolves to that
        // earlier branch instead.
        l.contains("bein") -> listOf("bein sports en español", "bein sports xtra en español", "bein")
        else -> listOf("espn", "fox sports", "directv sports", "tudn", "bein", "dsports")
    }
}

/** IDs de canal curados según la liga; vacío si no hay ninguno. */
fun curatedChannelIdsFor(league: String): List<String> {
    // Same first-match rule as the keyword lookup, but here "champions" is tested before "concacaf";
    // "championship", which contains "champions", is left to the England branch. Unmatched names
    // yield no IDs instead of a broad default.
    val l = league.lowercase()
    return when {
        l.contains("liga mx") || l.contains("ligamx") || l.contains("expansión") || l.contains("expansion") ->
            listOf("iptv1759", "iptv1761", "iptv1089977")
        // Also matches "liga nacional", which the keyword lookup does not.
        l.contains("hondura") || l.contains("liga nacional") ->
            listOf("iptv230")
        l.contains("la liga") || l.contains("laliga") || l.contains("spain") ->
            listOf("lat031", "iptv247")
        l.contains("champions") && !l.contains("championship") ->
            listOf("iptv914", "iptv1761", "iptv1089977")
        l.contains("premier") || l.contains("england") || l.contains("championship") ->
            listOf("iptv2723", "iptv465")
        l.contains("mls") || l.contains("major league") ->
            listOf("iptv1322")
        l.contains("libertadores") || l.contains("sudamericana") ->
            listOf("iptv1765")
        l.contains("argentin") ->
            listOf("iptv1972")
        l.contains("concacaf") ->
            listOf("iptv1761", "iptv914", "iptv1008")
        // "euro" also matches "europa", so Europa League names land here.
        l.contains("uefa") || l.contains("nations league") || l.contains("euro") ->
            listOf("iptv1972", "iptv1992")
        l.contains("eliminatoria") || l.contains("world cup") || l.contains("qualif") ||
            l.contains("copa america") || l.contains("friendly") || l.contains("amistoso") ||
            l.contains("international") ->
            listOf("iptv1761", "iptv914", "iptv1008")
        else -> emptyList()
    }
}

/** Runtime catalog of live channels grouped by country, plus sports events and their feeds. */
object LiveCatalog {
    var countries: List<LiveCountry> = emptyList()

    /** Sports events currently shown; backed by Compose state so the UI recomposes on change. */
    var events: List<SportEvent> by mutableStateOf(emptyList())
    // Lookup of registered live channels by id; also searched by [byNum] when a channel is not in
    // the country catalog.
    val byId = mutableMapOf<String, LiveChannel>()

    var eventPool: List<SportEvent> = emptyList()

    /** Extra event feed channels, matched alongside the country catalog. */
    var eventFeedChannels: List<LiveChannel> = emptyList()

    /** "normHome|normAway" → manually provided feed channels for that match. */
    var manualFeedChannels: Map<String, List<LiveChannel>> = emptyMap()

    private val RX_M = Regex("\\p{M}")
    private val RX_NON = Regex("[^a-z0-9 ]")
    private val RX_WS = Regex("\\s+")
    private val RX_SEP = Regex("\\b(vs|v|at|en|x)\\b")
    private val RX_DATE = Regex("\\b(\\d{1,2})/(\\d{1,2})\\b")

    /** Filler words and club abbreviations ignored when normalizing team names. */
    val TEAM_DROP = setOf(
        "de", "del", "la", "las", "el", "los", "y", "e", "da", "do", "das", "dos", "di", "von",
        "fc", "cf", "cd", "ud", "ca", "sc", "ac", "se", "as", "rcd",
        "club", "deportivo", "futbol", "football", "soccer"
    )

    /** Country catalog plus event feed channels — the pool searched for event feeds. */
    private fun getMatchPool(): List<LiveChannel> = flat + eventFeedChannels

    /** Events presented as pseudo-channels ("ev" + event id). */
    val eventChannels: List<LiveChannel>
        get() = events.map { ev ->
            LiveChannel(
                "ev${ev.id}", 0, ev.name, ev.league,
                ev.badge.takeIf { it.isNotBlank() }, "", "OK",
                listOfNotNull(ev.cdt.takeIf { it.isNotBlank() })
            )
        }

    fun manualFeedsFor(home: String, away: String): List<LiveChannel> =
        manualFeedChannels[normTeam(home) + "|" + normTeam(away)] ?: emptyList()

    /** Alive channels whose name contains any of the given keywords, deduplicated by id. */
    fun channelsByKeywords(kws: List<String>): List<LiveChannel> {
        val pool = flat.filter { it.alive }
        // Results follow the keyword order, and a channel matching several keywords is kept once,
        // at its first position.
        return kws.flatMap { kw -> pool.filter { it.name.lowercase().contains(kw.lowercase()) } }.distinctBy { it.id }
    }

    fun findSportChannel(league: String): LiveChannel? = findSportChannelByKeywords(sportChannelKeywords(league))

    /** Whether [w] appears in [s] as a standalone word (team-name token matching, no substring leaks). */
    internal fun hasWord(s: String, w: String): Boolean {
        var i = s.indexOf(w)
        while (i >= 0) {
            // A hit counts only when it starts the string or follows a space and ends the string
            // or precedes a space. The search then resumes one character on, so "real madrid" is
            // found in "fc real madrid vs x" but "real" is not found in "realmadrid".
            if ((i == 0 || s[i - 1] == ' ') && (i + w.length >= s.length || s[i + w.length] == ' ')) return true
            i = s.indexOf(w, i + 1)
        }
        return false
    }

    /** Accent-free, lowercase, alphanumeric team name without filler words from [TEAM_DROP]. */
    fun normTeam(s: String): String {
        // NFD splits accented letters into a base letter plus a mark, which is then removed. For
        // example, "Club Atlético de Madrid" becomes "atletico madrid".
        val stripped = RX_M.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "").lowercase()
        return RX_WS.split(RX_NON.replace(stripped, " "))
            .filter { it.isNotBlank() && it !in TEAM_DROP }
            .joinToString(" ")
            .trim()
    }

    /** Ranks a feed by broadcaster, language and quality hints in its name. */
    fun feedScore(name: String): Int {
        // Every check is a substring test, so "fhd" also satisfies "hd". For example, "ESPN 2 HD"
        // scores 4 + 3 + 1 = 8.
        val n = " " + normTeam(name) + " "
        var score = if (listOf(
                "espn", "tudn", "deportes", "sky", "dazn", "dsports", "directv", "win", "caracol", "rcn",
                "movistar", "fox", "claro", "vix", "bein", "tyc", "tnt sports", "gol"
            ).any { n.contains(it) }
        ) 4 else 0
        if (n.contains("espn")) score += 3
        if (listOf("espanol", "lat", "spa", "castellano", "latin", "mex", "arg", "spain", "col").any { n.contains(it) }) score += 2
        if (listOf("premiere", "sportv", "globo", "band", "record", "pt br", "brasil", "portugues").any { n.contains(it) }) score -= 6
        if (listOf("english", "eng", "usa").any { n.contains(it) }) score -= 2
        if (listOf("fhd", "uhd", "4k", "hd").any { n.contains(it) }) score++
        return score
    }

    /**
     * Channels whose normalized name contains a match separator and both team names as whole words,
     * ordered by how well a "d/m" date in the name fits today, then by [feedScore].
     */
    fun findEventFeeds(home: String, away: String): List<LiveChannel> {
        val h = normTeam(home)
        val a = normTeam(away)
        // A blank name would pass hasWord for every channel, so it is rejected here.
        if (h.isBlank() || a.isBlank()) return emptyList()

        val cal = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so one is added before comparing with dates written in
        // names.
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)

        // 2 = exact date (either order), 1 = off by at most one in both parts, 0 = no date hint
        fun dateScore(s: String): Int {
            var best = 0
            for (match in RX_DATE.findAll(s)) {
                val x = match.groupValues[1].toInt()
                val y = match.groupValues[2].toInt()
                // Day/month and month/day are both accepted, so "3/15" and "15/3" score 2.
                if (x == m && y == d || x == d && y == m) {
                    best = 2
                    continue
                }
                // Ignored once an exact date has been seen. For example, on 15 March, "14/4"
                // scores 1.
                if (abs(x - m) <= 1 && abs(y - d) <= 1 && best < 1) best = 1
            }
            return best
        }

        return getMatchPool()
            .filter { ch ->
                val n = normTeam(ch.name)
                // The separator is tested on the normalized name, so "vs." and "VS" both match
                // after punctuation is stripped.
                RX_SEP.containsMatchIn(n) && hasWord(n, h) && hasWord(n, a)
            }
            .distinctBy { it.id }
            .sortedWith(
                compareByDescending<LiveChannel> { dateScore(it.name) }.thenByDescending { feedScore(it.name) }
            )
    }

    /** Resolves channel names by exact, then prefix, then substring match on a normalized name. */
    fun channelsByNames(names: List<String>, aliveOnly: Boolean = true): List<LiveChannel> {
        if (names.isEmpty()) return emptyList()

        fun norm(s: String): String = RX_WS.replace(s.lowercase().replace("|", " "), " ").trim()

        val pool = if (aliveOnly) getMatchPool().filter { it.alive } else getMatchPool()
        val normed = pool.map { it to norm(it.name) }
        return names.mapNotNull { name ->
            val q = norm(name)
            // Earlier pool entries win within each tier. Names that match nothing are dropped, and
            // distinctBy removes names that resolve to the same channel.
            normed.firstOrNull { it.second == q }?.first
                ?: normed.firstOrNull { it.second.startsWith(q) }?.first
                ?: normed.firstOrNull { it.second.contains(q) }?.first
        }.distinctBy { it.id }
    }

    private fun sportScore(channel: LiveChannel, q: String): Int {
        val n = channel.name.lowercase().trim()
        // An exact name also passes the prefix test, so it scores 6, or 7 with a quality tag.
        return (if (n == q) 4 else 0) +
            (if (n.startsWith(q)) 2 else 0) +
            (if (listOf(" hd", " fhd", " uhd", "\u1d34\u1d30", "\u1d41\u1d34\u1d30").any { n.contains(it) }) 1 else 0)
    }

    /** Best alive channel for the first keyword that matches any; exact, prefix and HD names rank higher. */
    fun findSportChannelByKeywords(kws: List<String>): LiveChannel? {
        val pool = flat.filter { it.alive }
        for (kw in kws.map { it.lowercase() }) {
            val cands = pool.filter { it.name.lowercase().contains(kw) }
            // The first keyword with any candidate decides the result, even if a later keyword
            // would score higher. Ties keep the earliest channel.
            if (cands.isNotEmpty()) return cands.maxByOrNull { sportScore(it, kw) }
        }
        return null
    }

    fun register(list: List<LiveChannel>) { for (c in list) byId[c.id] = c }

    var pendingOpenGroup: String? = null
    /** What the player is currently watching. */
    var playerGroup: String? = null
    var playerChannel: String? = null
    var goLive: (() -> Unit)? = null

    /**
     * This is rebuilt on every call, and the match helpers call it each time they run.
     */
    val flat: List<LiveChannel> get() = countries.flatMap { it.channels }

    /**
     * The country catalog is searched before channels registered in byId.
     */
    fun byNum(num: Int): LiveChannel? = flat.firstOrNull { it.num == num } ?: byId.values.firstOrNull { it.num == num }

    /**
     * For example, "ZZ-DEPORTES" gives "DEPO", while "MX" is returned unchanged.
     */
    fun tag(code: String): String = if (code.startsWith("ZZ-")) code.removePrefix("ZZ-").take(4) else code

    fun flag(code: String): String = when(code) {
        "ZZ-DEPORTES" -> "⚽"
        "ZZ-SERIES" -> "📺"
        "ZZ-ADULTOS" -> "🔞"
        "ZZ-PELICULAS" -> "🎬"
        "ZZ-MUSICA" -> "🎵"
        "ZZ-NOTICIAS" -> "📰"
        "ZZ-DOCUMENTALES" -> "🦁"
        "ZZ-NOVELAS" -> "💃"
        "ZZ-INFANTIL" -> "🧒"
        "ZZ-RELIGION" -> "🙏"
        "ZZ-VARIOS" -> "🧩"
        "OTROS" -> "🌐"
        "REC" -> "🕐"
        "US" -> "🇺🇸"
        "ES" -> "🇪🇸"
        "MX" -> "🇲🇽"
        "AR" -> "🇦🇷"
        "CO" -> "🇨🇴"
        "CL" -> "🇨🇱"
        "PE" -> "🇵🇪"
        "VE" -> "🇻🇪"
        "EC" -> "🇪🇨"
        "BR" -> "🇧🇷"
        "BO" -> "🇧🇴"
        "PY" -> "🇵🇾"
        "UY" -> "🇺🇾"
        "GT" -> "🇬🇹"
        "SV" -> "🇸🇻"
        "HN" -> "🇭🇳"
        "NI" -> "🇳🇮"
        "CR" -> "🇨🇷"
        "PA" -> "🇵🇦"
        "DO" -> "🇩🇴"
        "PR" -> "🇵🇷"
        "CU" -> "🇨🇺"
        "UK" -> "🇬🇧"
        "DE" -> "🇩🇪"
        "FR" -> "🇫🇷"
        "PT" -> "🇵🇹"
        "PL" -> "🇵🇱"
        "CN" -> "🇨🇳"
        "TR" -> "🇹🇷"
        "QA" -> "🇶🇦"
        "RU" -> "🇷🇺"
        "BZ" -> "🇧🇿"
        else -> "🏳️"
    }

    /** Reads a playlist at [url]; non-blank, non-comment lines become media items. */
    fun resolvePlaylist(url: String): List<MediaItem> = runCatching {
        // Any failure, such as network or malformed URL, yields an empty list rather than throwing.
        URL(url).readText().lines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { MediaItem.fromUri(it.trim()) }
    }.getOrDefault(emptyList())
}
