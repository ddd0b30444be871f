/*
 * Tests catalog lookup and the search that adds API titles to the catalog. DemoCatalog.live is
 * saved when the class is built and restored after each test, because the tests replace it. The
 * helper t builds a movie DemoTitle where only the id, name, year, play id, episode ids and genres
 * vary. The search test logs in through ReelplayApi first, then relies on searchNewTitles
 * registering what it returns so that byId finds it.
 */
package com.taldalor.reelplay.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldalor.reelplay.data.DemoCatalog
import com.taldalor.reelplay.data.DemoEpisode
import com.taldalor.reelplay.data.DemoTitle
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.SessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DemoCatalog.byId and register, DemoTitle.matchesGenre, and searchNewTitles' filter (against the stand-in). */
@RunWith(RobolectricTestRunner::class)
class CatalogSearchRulesTest {
    private val saved = DemoCatalog.live
    @After fun restore() { DemoCatalog.live = saved }

    private fun t(id: String, name: String = id, year: String = "", playId: String = "", eps: List<String> = emptyList(),
                  genre: String = "", genres: List<String> = emptyList()) =
        DemoTitle(id, name, year, DemoTitle.Kind.MOVIE, genre, "", "", "", "", playId = playId,
            episodes = eps.map { DemoEpisode(it, it, 1, 1) }, genres = genres)

    @Test fun byIdMatchesTitlePlayOrEpisodeIdElseFeaturedAndRegisterAppendsOnlyNewIds() {
        DemoCatalog.live = emptyList()
        // With nothing loaded, byId returns a title whose id is empty rather than null. With
        // titles loaded, an unknown id falls back to the first one.
        assertEquals("empty", DemoCatalog.byId("a").id)
        val a = t("a"); val b = t("b", playId = "b-e1", eps = listOf("b-e1", "b-e2"))
        DemoCatalog.live = listOf(a, b)
        assertEquals(b, DemoCatalog.byId("b"))
        assertEquals(b, DemoCatalog.byId("b-e1"))
        assertEquals(b, DemoCatalog.byId("b-e2"))
        assertEquals(a, DemoCatalog.byId("zz"))
        // register skips the second b, so the existing b keeps its name, and appends c after it.
        DemoCatalog.register(listOf(t("b", name = "otra"), t("c")))
        assertEquals(listOf("a", "b", "c"), DemoCatalog.titles.map { it.id })
        assertEquals("b", DemoCatalog.byId("b").name)
    }

    @Test fun matchesGenreSearchesAllTagsElseTheSingleGenre() {
        val multi = t("m", genre = "Drama", genres = listOf("Drama", "Ciencia ficción"))
        // Todas and ALL match every title. Other queries match without regard to case, accented
        // letters included, against the genres list when there is one.
        assertTrue(multi.matchesGenre("Todas"))
        assertTrue(multi.matchesGenre("ALL"))
        assertTrue(multi.matchesGenre("ciencia FICCIÓN"))
        assertTrue(multi.matchesGenre("drama ciencia"))     // the tags are searched joined
        assertFalse(multi.matchesGenre("Comedia"))
        val single = t("s", genre = "Terror")
        assertTrue(single.matchesGenre("terror"))
        // Without a genres list, only the single genre is tested.
        assertFalse(single.matchesGenre("Drama"))
    }

    @Test fun searchNewTitlesDropsWhatTheCatalogHasByNameAndYear() {
        val store = SessionStore(ApplicationProvider.getApplicationContext<Context>())
        val api = ReelplayApi(store, "t1").apply { login(store.apiBase, "admin", "admin123") }
        DemoCatalog.live = emptyList()
        val fresh = searchNewTitles(api, "tormenta", emptyList())
        assertEquals(listOf("Tormenta de Arena"), fresh.map { it.name })
        assertEquals(fresh[0], DemoCatalog.byId(fresh[0].id))                    // registered
        // A catalog entry hides a result when their names match ignoring case and accents and
        // their years match. The year may come from the year field or from a parenthesised year at
        // the end of the name. A different parenthesised year lets the result through.
        assertEquals(emptyList<DemoTitle>(), searchNewTitles(api, "tormenta", listOf(t("x", "Tormenta de Arena", "2025"))))
        assertEquals(emptyList<DemoTitle>(), searchNewTitles(api, "tormenta", listOf(t("x", "TORMENTA DE ÁRENA (2025)"))))
        assertEquals(1, searchNewTitles(api, "tormenta", listOf(t("x", "Tormenta de Arena (2019)"))).size) // same name, other year
        assertEquals(listOf("La Isla Perdida"), searchNewTitles(api, "isla", emptyList()).map { it.name })
    }
}
