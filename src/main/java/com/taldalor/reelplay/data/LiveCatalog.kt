package com.taldalor.reelplay.data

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
    // Same first-match rule as the keyword lookup, but here "champions" is tested before
    // "championship" and "concacaf". Unmatched names yield no IDs instead of a broad default.
    val l = league.lowercase()
    return when {
        l.contains("liga mx") || l.contains("ligamx") || l.contains("expansión") || l.contains("expansion") ->
            listOf("iptv1759", "iptv1761", "iptv1089977")
        // Also matches "liga nacional", which the keyword lookup does not.
        l.contains("hondura") || l.contains("liga nacional") ->
            listOf("iptv230")
        l.contains("la liga") || l.contains("laliga") || l.contains("spain") ->
            listOf("lat031", "iptv247")
        l.contains("champions") ->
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
