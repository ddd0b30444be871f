/*
 * Robolectric UI tests on a large landscape screen that launch MainActivity through
 * mainActivityRule. Before launch they create a fresh member with a plan and seed local progress.
 * Then they log in and check home's tabs and rows and a provider series' detail. The tap helper
 * waits for the text, scrolls to it, clicks and waits for idle, so each step acts on a settled
 * screen.
 */
package com.taldalor.reelplay

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.taldalor.reelplay.data.DemoCatalog
import com.taldalor.reelplay.data.ReelplayApi
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home and title detail, reached from MainActivity after logging in as a fresh member with a plan. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1200dp-mdpi")
class HomeDetailJobsTest {
    private lateinit var user: String
    /**
     * This block runs inside the rule before the activity starts, so user is set before any test
     * reads it.
     */
    private val rules = mainActivityRule {
        user = ownMember(plan = true)
        // 10 minutes of "Código Jaguar" watched on this box.
        sessionStore().putLocalProgress("mv-002", "MOVIE", 600, 7080)
    }
    /**
     * rules.first wraps the set-up around the compose rule, so the seeding happens before
     * MainActivity launches.
     */
    @get:Rule val chain: TestRule = rules.first
    private val compose = rules.second

    private fun tap(text: String, substring: Boolean = false) {
        compose.waitForText(text, substring = substring)
        // onFirst because the same text can be on screen more than once, for example as a tab and
        // as a row heading.
        compose.onAllNodesWithText(text, substring).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test fun homeShowsTabsPlanContinueWatchingAndRows() {
        compose.loginAs(user, "clave123")
        compose.waitForText("Continuar viendo")
        listOf("Inicio", "Películas", "Series", "En vivo", "Mi lista").forEach { compose.onNode(hasText(it) and hasClickAction()).assertExists() }
        // The remaining days come from the plan granted in ownMember.
        compose.waitForText("Te quedan 30 días")
        // The seeded 600 seconds of progress is 600 / 60 = 10 minutes, hence "10 min".
        compose.waitForText("Continuar · 10 min")
        // Genre rows (DemoTitle.matchesGenre) and today's football events.
        listOf("Drama", "Acción", "Fútbol de hoy").forEach { compose.waitForText(it) }
        compose.waitForText("Estrenos")
        tap("Películas")
        compose.waitForText("Órbita Cero")
        tap("Mi lista")
        compose.waitForText("Tu lista está vacía")
    }

    @Test fun providerSeriesDetail_episodesListLikeAndSimilar() {
        compose.loginAs(user, "clave123")
        tap("Series")
        tap("Anime (2)")
        tap("Guerreros del Viento")
        // The provider's series has no episodes until the detail asks for its ingest.
        compose.waitForText("GUERREROS DEL VIENTO")
        compose.waitForText("Temporada 2")
        compose.waitForText("T1E1", substring = true)
        tap("Mi Lista")
        compose.waitForText("En tu lista")
        tap("Me gusta")
        val api = ReelplayApi(sessionStore(), "test")
        // Polls the server, since the list and like writes finish after the clicks. Both sets must
        // hold exactly this one series.
        compose.waitUntil(10_000) { api.loadMyListIds().size == 1 && api.loadMyListIds() == api.loadLikedIds() }
        tap("Ver todo")
        // Takes the first catalog title whose upper-cased name is shown in the similar list, opens
        // it, and checks that its synopsis appears.
        val similar = DemoCatalog.titles.first { compose.hasText(it.name.uppercase()) }
        tap(similar.name.uppercase())
        compose.waitForText(similar.synopsis)
    }
}
