/*
 * Checks LiveCatalog's matching helpers and the league lookups sportKeywordsFor and
 * curatedChannelIdsFor. Tests put channels into the object-level countries pool, as a single
 * country, and into eventFeedChannels before each call. Both are reset after every test, because
 * that object state outlives a test.
 */
package com.taldalor.reelplay.data

import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LiveCatalog's matching of teams, feeds and channels, and the league → channel tables. */
@RunWith(RobolectricTestRunner::class)
class LiveCatalogRulesTest {
    /**
     * Only id, name and status matter to these tests; status defaults to OK, and "DEAD" marks
     * channels that alive-only lookups skip.
     */
    private fun ch(id: String, name: String, status: String = "OK") = LiveChannel(id, 0, name, "", null, "", status)
    private fun pool(vararg c: LiveChannel) { LiveCatalog.countries = listOf(LiveCountry("ES", "España", c.toList())) }

    @After fun reset() { LiveCatalog.countries = emptyList(); LiveCatalog.eventFeedChannels = emptyList() }

    @Test fun normTeamDropsAccentsPunctuationAndFillers() {
        assertEquals("atletico madrid", LiveCatalog.normTeam("Club Atlético de Madrid"))
        assertEquals("bayern munchen", LiveCatalog.normTeam("  FC   Bayern München "))
        assertEquals("inter milan", LiveCatalog.normTeam("Inter-Milan"))
        // Every word here is a filler, so nothing is left.
        assertEquals("", LiveCatalog.normTeam("Club de Fútbol"))
    }

    @Test fun feedScoreWeighsBroadcasterLanguageAndQuality() {
        assertEquals(8, LiveCatalog.feedScore("ESPN 2 HD"))          // broadcaster 4 + espn 3 + hd 1
        assertEquals(7, LiveCatalog.feedScore("TUDN México FHD"))    // 4 + spanish 2 + fhd 1
        assertEquals(2, LiveCatalog.feedScore("beIN Sports English")) // 4 - english 2
        assertEquals(-6, LiveCatalog.feedScore("Premiere Clube"))    // portuguese
        // No known word in the name, so the score is 0.
        assertEquals(0, LiveCatalog.feedScore("Canal 9"))
    }

    @Test fun findEventFeedsNeedsSeparatorAndWholeNamesAndRanksByDateThenScore() {
        val cal = Calendar.getInstance()
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        val espn = ch("a", "Real Madrid vs Barcelona ESPN HD")
        val exact = ch("b", "Real Madrid vs Barcelona $d/$m")
        val near = ch("c", "Real Madrid v. Barcelona $m/${d + 1}")
        // This month is always six months from now, for example 3 gives 9, so this date ranks
        // last.
        val far = ch("h", "Real Madrid vs Barcelona ${(m + 5) % 12 + 1}/28")
        // Channel d joins the first team's words, e uses "-" rather than a separator, and g names
        // the wrong team, so none of them match.
        pool(espn, exact, near, far, ch("d", "RealMadrid vs Barcelona"), ch("e", "Real Madrid - Barcelona $d/$m"),
            ch("g", "Real Madrid vs Sevilla"))
        val tudn = ch("i", "Barcelona en Real Madrid TUDN")
        // Channel i names the teams in the other order and is found only through the event feed
        // list; b is in both lists yet appears once.
        LiveCatalog.eventFeedChannels = listOf(exact, tudn)
        // The order is b for today, c for tomorrow, then undated a with score 8 before undated i,
        // and last h, dated months away.
        assertEquals(listOf("b", "c", "a", "i", "h"), LiveCatalog.findEventFeeds("Real Madrid CF", "FC Barcelona").map { it.id })
        // a name that normalises to nothing would match every channel
        assertEquals(emptyList<LiveChannel>(), LiveCatalog.findEventFeeds("FC", "Barcelona"))
    }

    @Test fun channelsByNamesTriesExactThenPrefixThenSubstring() {
        pool(ch("e1", "ESPN"), ch("e2", "ESPN 2 HD"), ch("f1", "Fox Sports | MX"), ch("t1", "TUDN", "DEAD"),
            ch("t2", "TUDN USA"), ch("c1", "Canal Deportes ESPN"))
        val names = listOf("espn 2", "ESPN", "fox sports|mx", "tudn", "deportes", "nada", "Espn")
        // Results follow the order of the names, without duplicates. "espn 2" is a prefix of e2,
        // and "ESPN" matches e1 exactly. Spacing around the pipe is ignored for f1. The dead exact
        // TUDN is skipped for the prefix match t2, and "deportes" is a substring of c1. "nada"
        // finds nothing, and "Espn" repeats e1.
        assertEquals(listOf("e2", "e1", "f1", "t2", "c1"), LiveCatalog.channelsByNames(names).map { it.id })
        // With aliveOnly off, the dead exact match wins over the prefix match.
        assertEquals(listOf("t1"), LiveCatalog.channelsByNames(listOf("tudn"), aliveOnly = false).map { it.id })
        assertEquals(emptyList<LiveChannel>(), LiveCatalog.channelsByNames(emptyList()))
    }

    @Test fun findSportChannelByKeywordsFirstMatchingKeywordDecides() {
        pool(ch("s1", "ESPN 2"), ch("s2", "ESPN"), ch("s3", "ESPN HD"), ch("s4", "Fox Sports", "DEAD"), ch("s5", "TUDN"))
        assertEquals("s3", LiveCatalog.findSportChannelByKeywords(listOf("fox sports", "esp"))?.id) // dead skipped, HD prefix wins
        assertEquals("s2", LiveCatalog.findSportChannelByKeywords(listOf("ESPN"))?.id)             // exact name wins
        // "tudn" matches s5, so "espn" is never tried.
        assertEquals("s5", LiveCatalog.findSportChannelByKeywords(listOf("tudn", "espn"))?.id)
        assertNull(LiveCatalog.findSportChannelByKeywords(listOf("nada")))
    }

    @Test fun sportKeywordsForTakesTheFirstMatchingBranch() {
        assertEquals("tudn mx", sportKeywordsFor("Liga MX Apertura").first())
        assertEquals(listOf("espn", "fox sports", "dsports"), sportKeywordsFor("English League Championship"))
        assertEquals(listOf("espn", "fox sports", "tnt sports", "directv sports"), sportKeywordsFor("UEFA Champions League"))
        assertEquals("dazn la liga", sportKeywordsFor("beIN Sports LaLiga").first())
        assertEquals("bein sports en español", sportKeywordsFor("beIN Sports MENA").first())
        // A league that fits no branch gets the default list.
        assertEquals(listOf("espn", "fox sports", "directv sports", "tudn", "bein", "dsports"), sportKeywordsFor("Copa Rara"))
    }

    @Test fun curatedChannelIdsForTakesTheFirstMatchingBranch() {
        assertEquals(listOf("iptv230"), curatedChannelIdsFor("Liga Nacional"))
        assertEquals(listOf("iptv914", "iptv1761", "iptv1089977"), curatedChannelIdsFor("UEFA Champions League"))
        assertEquals(listOf("iptv2723", "iptv465"), curatedChannelIdsFor("EFL Championship"))
        assertEquals(listOf("iptv1765"), curatedChannelIdsFor("Copa Libertadores"))
        assertEquals(listOf("iptv1972"), curatedChannelIdsFor("Argentina Primera"))
        assertEquals(listOf("iptv1761", "iptv914", "iptv1008"), curatedChannelIdsFor("CONCACAF Gold Cup"))
        assertEquals(listOf("iptv1972", "iptv1992"), curatedChannelIdsFor("Europa League"))
        assertEquals(listOf("iptv1761", "iptv914", "iptv1008"), curatedChannelIdsFor("International Friendly"))
        // No branch covers Bundesliga, so the list is empty.
        assertEquals(emptyList<String>(), curatedChannelIdsFor("Bundesliga"))
    }
}
