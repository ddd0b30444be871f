/*
 * Checks football events and league tables loaded through ReelplayApi and loadLeagueRows. The
 * default time zone is pinned to UTC around each test because the expected event count is built
 * from UTC day starts. The first test recomputes that count independently from the league hours in
 * stubs/data/sports.json. The second ranks events by their cdt text alone. The third calls the
 * suspending loadLeagueRows under runBlocking for leagues with a SportsDB table, an ESPN-only
 * table, or none.
 */
package com.taldalor.reelplay.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldalor.reelplay.ui.components.loadLeagueRows
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The football events list (loadSportEvents, SportEventOrder) and the league table (SportsDB, then ESPN). */
@RunWith(RobolectricTestRunner::class)
class SportsRulesTest {
    /**
     * Read when the class is built, before utc() changes the default, so back() can put it back
     * for later tests.
     */
    private val zone = TimeZone.getDefault()
    @Before fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC")) // the stand-in's days are UTC days
    @After fun back() = TimeZone.setDefault(zone)

    /**
     * Only the status text, league id and season vary; the other fields are fixed values.
     */
    private fun ev(cdt: String, leagueId: String = "", season: String = "") =
        SportEvent(cdt, "A vs B", "L", "", "", "", "", cdt, leagueId = leagueId, season = season)

    @Test fun sportEventsAreTodaysAndTomorrowsOnceEachByStartWithStatus() {
        val evs = ReelplayApi(SessionStore(ApplicationProvider.getApplicationContext<Context>()), "t1").loadSportEvents()
        val now = System.currentTimeMillis()
        // every league of the stand-in's data plays at its hours each day; a match that began over 5 h ago is left out
        val leagues = JSONObject(File("stubs/data/sports.json").readText()).getJSONObject("leagues")
        // Floors now to midnight UTC. Each league hour on today and tomorrow counts if it starts
        // no more than 18 000 000 ms, five hours, in the past. For example, at 20:00 a 14:00 start
        // is dropped and a 16:00 start is kept.
        val day0 = now / 86_400_000L * 86_400_000L
        val expected = leagues.keys().asSequence().sumOf { id ->
            val hours = leagues.getJSONObject(id).getJSONArray("hours")
            (0..1).sumOf { d -> (0 until hours.length()).count { day0 + d * 86_400_000L + hours.getInt(it) * 3_600_000L - now >= -18_000_000L } }
        }
        assertEquals(expected, evs.size)
        assertEquals(evs.map { it.id }.distinct(), evs.map { it.id })
        assertEquals(evs.sortedBy { it.ts }, evs)
        // The returned list must equal LiveCatalog's event pool sorted by start.
        assertEquals(evs, LiveCatalog.eventPool.sortedBy { it.ts })
        assertTrue(evs.any { it.dayLabel == "Mañana" })
        for (e in evs) {
            assertEquals("${e.home} vs ${e.away}", e.name)
            assertTrue(e.dayLabel, e.dayLabel == "" || e.dayLabel == "Mañana")
            val started = now - e.ts
            // Status follows elapsed time. Over 2 h 1 min shows Final with a score. From 1 min to
            // 7 000 000 ms shows EN VIVO. More than a minute ahead has no score. The gaps between
            // these ranges are not checked.
            if (started > 2 * 3_600_000L + 60_000) assertTrue(e.cdt, e.cdt.startsWith("Final ") && e.score.isNotBlank())
            else if (started in 60_000..7_000_000) assertEquals("EN VIVO", e.cdt)
            else if (started < -60_000) assertTrue(e.cdt, e.score.isBlank() && e.cdt != "EN VIVO")
        }
    }

    @Test fun sportEventOrderPutsLiveThenSoonThenTheRestKeepingTheirOrder() {
        // Only the exact upper-case EN VIVO ranks first. Lower-case en vivo sorts with en 2 h as
        // soon, and EN VIVO with a trailing space falls to the rest. sortedWith is stable, so ties
        // keep their input order.
        val sorted = listOf(ev("Final 1-0"), ev("en 2 h"), ev("EN VIVO"), ev(""), ev("en vivo"), ev("EN VIVO ")).sortedWith(SportEventOrder())
        assertEquals(listOf("EN VIVO", "en 2 h", "en vivo", "Final 1-0", "", "EN VIVO "), sorted.map { it.cdt })
    }

    @Test fun leagueTableComesFromSportsDbElseFromEspn() = runBlocking {
        val cur = loadLeagueRows(ev("", "4335", ""))                   // current season from SportsDB
        assertEquals((1..8).toList(), cur.map { it.rank })
        assertTrue(cur.any { it.form.isNotBlank() })
        val retried = loadLeagueRows(ev("", "4350", "2099"))           // a season with no table yet: the current one
        assertEquals(8, retried.size)
        assertTrue(retried.any { it.form.isNotBlank() })
        val espn = loadLeagueRows(ev("", "4346", "2026"))              // SportsDB has no table for this league
        assertEquals((1..8).toList(), espn.map { it.rank })
        assertTrue(espn.all { it.form.isEmpty() && it.logo.isNotBlank() && it.played > 0 })
        // ESPN rows come with points highest first and an empty form string.
        assertTrue(espn.zipWithNext().all { (a, b) -> a.points >= b.points })
        assertEquals(emptyList<LeagueRow>(), loadLeagueRows(ev("", "4999", "")))  // neither source knows it
    }
}
