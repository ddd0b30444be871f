package com.taldalor.reelplay

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class LiveJobsTest {
    private var user = ""
    private val rules = mainActivityRule { user = ownMember(plan = true) }
    @get:Rule val chain: TestRule = rules.first
    private val compose = rules.second

    private fun openLiveTab() {
        compose.loginAs(user, "clave123")
        compose.onNodeWithText("En vivo").performClick()
        compose.waitOr("groups") { compose.hasText("GRUPOS") }
    }

    // Keys and BACK go in once the app is idle, so its handlers match the screen the test waited for.
    private fun key(vararg codes: Int) {
        compose.waitForIdle()
        compose.runOnUiThread {
            for (code in codes) {
                compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
        }
    }

    private fun scrollList(text: String) = compose.onNode(
        hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange),
    ).performScrollToNode(hasText(text))

    private fun back() {
        compose.waitForIdle()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    }

    /** Live list: groups open their channels; a star keeps a favourite; an opened channel becomes recent; the adult group asks the PIN. */
    @Config(qualifiers = "w320dp-h470dp") // the PIN dialog's text field never settles on the tall screen
    @Test fun liveListGroupsFavouritesRecentsAdultPin() {
        openLiveTab()
        scrollList("Adultos +18")
        compose.onNodeWithText("Adultos +18").performClick()
        compose.waitForText("Contenido para adultos")
        compose.onNode(hasSetTextAction()).performTextInput("0000")
        compose.onNodeWithText("Desbloquear").performClick()
        compose.waitOr("wrong pin") { compose.hasText("PIN incorrecto") }
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText("Desbloquear").performClick()
        compose.waitOr("adult") { compose.hasText("Noche Roja", substring = true) }
        assertTrue(sessionStore().adultUnlocked)
        back()
        compose.waitOr("groups") { !compose.hasText("Noche Roja", substring = true) }
        scrollList("Noticias")
        compose.onNodeWithText("Noticias").performClick()
        compose.waitOr("channels") { compose.hasText("DW Español", substring = true) }
        compose.onAllNodesWithText("☆")[0].performClick()
        compose.waitOr("fav") { sessionStore().favLiveIds() == listOf("not-24") }
        compose.onNodeWithText("DW Español", substring = true).performClick()
        compose.waitOr("player") { !compose.hasText("GRUPOS") }
        assertEquals(listOf("not-dw"), sessionStore().recentLiveIds())
        back()
        compose.waitOr("back") { compose.hasText("En vivo") }
        back()
        compose.waitOr("closed") { !compose.hasText("DW Español", substring = true) }
        scrollList("RECIENTES")
        scrollList("FAVORITOS")
    }

    /** Live player: a favourite starred in the list shows in the player and MENU removes it; zap with the keys, the guide
     *  with now/next, a favourite from the player; a channel without signal is reported and skipped. */
    @Test fun livePlayerZapGuideFavouriteDeadChannel() {
        openLiveTab()
        compose.onNodeWithText("Deportes").performClick()
        compose.waitOr("channels") { compose.hasText("ESPN 2", substring = true) }
        compose.onAllNodesWithText("☆")[0].performClick()
        compose.waitOr("starred") { sessionStore().favLiveIds() == listOf("iptv914") }
        compose.onNodeWithText("1  ESPN").performClick()
        compose.waitOr("player") { !compose.hasText("GRUPOS") && compose.hasText("✓") }
        key(KeyEvent.KEYCODE_MENU)
        compose.waitOr("unfav") { compose.hasText("★ Quitado de favoritos") }
        assertEquals(emptyList<String>(), sessionStore().favLiveIds())
        key(KeyEvent.KEYCODE_DPAD_UP)
        compose.waitOr("zap") { compose.hasText("ESPN 2") }
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        compose.waitOr("guide") { compose.hasText("GUÍA") && compose.hasText("Sigue:", substring = true) }
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        key(KeyEvent.KEYCODE_MENU)
        compose.waitOr("fav") { compose.hasText("★ Agregado a favoritos") }
        assertEquals(listOf("iptv465"), sessionStore().favLiveIds())

        key(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK) // both before a frame: the player closes, home stays
        compose.waitOr("list") { compose.hasText("En vivo") }
        compose.onNodeWithText("3  ESPN 3").performClick()
        compose.waitOr("skip", 30_000) { compose.hasText("Señal caída — pasando al siguiente") || compose.hasText("Canal 1 · Deportes") }
    }

    /** Football: today's event card opens its detail with the league table and a channel to tune, which opens the live player. */
    @Test fun footballEventTableAndTune() {
        compose.loginAs(user, "clave123")
        compose.waitOr("events", 30_000) { compose.hasText("Fútbol de hoy") }
        compose.onAllNodesWithText("VS")[0].performClick()
        compose.waitOr("table", 30_000) { compose.hasText("PTS") && compose.hasText("Tune") && !compose.hasText("Buscando canal…") }
        compose.onNodeWithText("Tune").performClick()
        compose.waitOr("tuned") { !compose.hasText("Fútbol de hoy") && compose.hasText("Canal ", substring = true) }
    }
}
