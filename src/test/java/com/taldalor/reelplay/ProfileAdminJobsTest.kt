/*
 * Robolectric tests of the profile screen and the admin accounts panel. Each launches MainActivity
 * through mainActivityRule with a fresh member, logs in through the UI, and checks both the
 * on-screen text and what SessionStore holds. For pairing, a second SessionStore on separate prefs
 * acts as the TV. clickInRow finds a row's controls by their position next to the account name in
 * a flat, tree-ordered list of nodes.
 */
package com.taldalor.reelplay

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.taldalor.reelplay.data.LiveCatalog
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ProfileAdminJobsTest {
    private var user = ""
    private val rules = mainActivityRule { user = ownMember(plan = true) }
    @get:Rule val chain: TestRule = rules.first
    private val compose = rules.second

    private fun openProfile(login: String, password: String) {
        compose.loginAs(login, password)
        compose.onNodeWithContentDescription("Perfil").performClick()
        compose.waitOr("profile") { compose.hasText("Cerrar sesión") }
    }

    /** Scrolls the profile to the node and presses it (its OnClick, as a remote's OK would). */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** Presses the first node matching [m] after the account named [name] (its row's buttons), or the one just before it (its checkbox). */
    private fun clickInRow(name: String, m: SemanticsMatcher, before: Boolean = false) {
        // Only nodes that are either the account name or a match for m are fetched, so neighbours
        // in this list are the row's controls.
        val nodes = compose.onAllNodes(hasText(name) or m)
        val all = nodes.fetchSemanticsNodes()
        // The first node whose semantics mention the name anchors the row.
        val at = all.indexOfFirst { n -> n.config.toString().contains(name) }
        // Example: for [checkbox, "Cuenta t…", "Activar mes", …], before = true takes the checkbox
        // at at - 1; otherwise it takes the first node after the name that matches m.
        nodes[if (before) at - 1 else (at + 1 until all.size).first { m.matches(all[it]) }].tap()
    }

    /** Profile: plan labels, reload the catalog, approve a TV's pair code (the TV then gets in with it), log out. */
    @Test fun profilePlanReloadPairLogout() {
        openProfile(user, "clave123")
        compose.waitOr("plan") { compose.hasText("Te quedan 30 días") && compose.hasText("Vence el", substring = true) }
        compose.onNodeWithText("Actualizar catálogo").performClick()
        compose.waitOr("reloaded") { compose.hasText("Catálogo actualizado") }
        // nanoTime % 10000 adds up to four digits, for example "TV4821", so each run uses a
        // different code.
        val code = "TV" + (System.nanoTime() % 10000)
        compose.onNodeWithText("Escribir código de la TV").performClick()
        compose.waitForText("Vincular TV")
        compose.onNodeWithText("Código de la TV").performTextInput(code)
        compose.onNodeWithText("Vincular").performClick()
        compose.waitOr("paired") { compose.hasText("Listo — la TV ya entró") }
        val app = ApplicationProvider.getApplicationContext<Context>()
        // A SessionStore on "test-tv" prefs, so the TV's login does not overwrite the app's own
        // session.
        val tv = SessionStore(object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int) = app.getSharedPreferences("test-tv", mode)
        })
        ReelplayApi(tv, "test-tv").redeem("", code)
        // Redeeming the approved code logs the TV into the account that approved it.
        assertEquals(user, tv.email)
        // Closes the pairing dialog so the logout button below can be reached.
        compose.onNodeWithText("Cerrar").performClick()

        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.waitForText("Usuario")
        // Logout leaves an empty access token in the app's prefs.
        assertEquals("", sessionStore().accessToken)
    }

    /** Session upkeep: a stale access token is renewed with the refresh token and the call goes through. */
    @Test fun staleTokenIsRenewed() {
        compose.loginAs(user, "clave123")
        // The stored token is replaced directly. The profile's plan call must then still succeed,
        // and the token must have changed, which shows it was renewed.
        sessionStore().accessToken = "caducado"
        compose.onNodeWithContentDescription("Perfil").performClick()
        compose.waitOr("plan") { compose.hasText("Te quedan 30 días") }
        assertNotEquals("caducado", sessionStore().accessToken)
    }

    /** Session upkeep: a legal-only plan sees today's football and its league table, but no channel to tune. */
    @Config(qualifiers = "w360dp-h1600dp") // the event cards in view
    @Test fun legalOnlyPlanShowsEventsWithoutTune() {
        // LiveCatalog lives for the whole process, so events from an earlier test would otherwise
        // show before this account's own fetch.
        compose.runOnUiThread { LiveCatalog.events = emptyList() } // as at a fresh start: none from an earlier test
        compose.loginAs("legal", "legal123")
        compose.waitOr("events", 30_000) { compose.hasText("Fútbol de hoy") }
        compose.onAllNodesWithText("VS")[0].performClick()
        compose.waitOr("table", 30_000) { compose.hasText("PTS") }
        // Checked once the table is shown: neither the tune button nor the channel search appears
        // for this plan.
        assertTrue(!compose.hasText("Tune") && !compose.hasText("Buscando canal…"))
        compose.onNodeWithText("Cerrar").performClick()
        compose.waitOr("closed") { !compose.hasText("PTS") }
    }

    /** Admin accounts: the admin creates an account with a trial, filters, activates a month, cancels, suspends, re-enables, deletes. */
    @Test fun adminAccounts() {
        openProfile("admin", "admin123")
        val name = "Cuenta $user"
        compose.onNodeWithText("Nombre").performScrollTo().performTextInput(name)
        compose.onNodeWithText("Usuario").performScrollTo().performTextInput(user + "x")
        compose.onNodeWithText("Contraseña").performScrollTo().performTextInput("clave123")
        // Replacement, not input, because the field already holds a value.
        compose.onNodeWithText("Horas de prueba").performScrollTo().performTextReplacement("5")
        compose.onNodeWithText("Crear cuenta con prueba").tap()
        // Each account row reads "<user> · <status>", so this prefix pins the status checks to the
        // new account.
        val row = "${user}x · "
        compose.waitOr("created") { compose.hasText(row + "Quedan", substring = true) }
        // The 5-hour trial makes the account show under "Por vencer" and disappear under "Sin
        // plan"; "Todas" lists it again.
        compose.onAllNodesWithText("Por vencer")[0].tap()
        compose.waitOr("ending") { compose.hasText(name) }
        compose.onAllNodesWithText("Sin plan")[0].tap()
        compose.waitOr("none") { !compose.hasText(name) }
        compose.onAllNodesWithText("Todas")[0].tap()

        clickInRow(name, hasText("Activar mes"))
        compose.waitOr("month") { compose.hasText(row + "30 días") }
        clickInRow(name, hasText("Cancelar plan"))
        // The dialog ancestor tells the confirm button apart from the row button with the same
        // label.
        compose.onNode(hasText("Cancelar plan") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitOr("cancelled") { compose.hasText(row + "Cancelada") }
        clickInRow(name, hasText("Suspender"))
        compose.waitOr("suspended") { compose.hasText(row + "Suspendida") }
        compose.onAllNodesWithText("Suspendidas")[0].tap()
        assertTrue(compose.hasText(name))
        clickInRow(name, hasText("Rehabilitar"))
        // Once re-enabled, the account no longer matches the "Suspendidas" filter.
        compose.waitOr("enabled") { !compose.hasText(name) }
        compose.onAllNodesWithText("Todas")[0].tap()
        // Re-enabling keeps the earlier cancellation, so the row reads "Cancelada" again.
        compose.waitOr("again") { compose.hasText(row + "Cancelada") }
        // before = true presses the checkbox that precedes the name.
        clickInRow(name, isToggleable(), before = true)
        compose.waitOr("selected") { compose.hasText("1 seleccionadas") }
        // The first "Activar mes" node is taken as the action for the selection; the row turning
        // to 30 days confirms it applied.
        compose.onAllNodesWithText("Activar mes")[0].tap()
        compose.waitOr("many") { compose.hasText(row + "30 días") }
        clickInRow(name, hasText("Eliminar"))
        // As with cancel, the confirm button is picked inside the dialog.
        compose.onNode(hasText("Eliminar") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitOr("deleted") { !compose.hasText(name) }
    }
}
