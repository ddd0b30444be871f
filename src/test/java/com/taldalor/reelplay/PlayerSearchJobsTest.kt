package com.taldalor.reelplay

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

internal fun playerView(activity: android.app.Activity): PlayerView? {
    fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(activity.window.decorView)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class PlayerSearchJobsTest {
    private var user = ""
    private val rules = mainActivityRule { user = ownMember(plan = true) }
    @get:Rule val chain: TestRule = rules.first
    private val compose = rules.second

    /**
     * A title with saved progress asks first (continue / from the start / later); "Continuar" opens the player,
     * which gets its stream from api.playback. (Under the compose test rule effects resume on the IO thread after
     * withContext, so ExoPlayer refuses the calls that follow there: the seek and the progress save are not seen here.)
     */
    @Test fun playAsksToResumeThenStreams() {
        compose.loginAs(user, "clave123")
        compose.waitForText("El Último Faro")
        sessionStore().putLocalProgress("mv-001", "MOVIE", 120, 0)
        compose.onNodeWithText("Reproducir").performClick()
        compose.waitForText("Continuar reproducción")
        assertTrue(compose.hasText("Continuar · 2 min") && compose.hasText("Reproducir desde el inicio"))
        compose.onNodeWithText("Más tarde").performClick()
        compose.waitForIdle()
        assertFalse(compose.hasText("Continuar reproducción"))
        compose.onNodeWithText("Reproducir").performClick()
        compose.onNodeWithText("Continuar reproducción").performClick()
        compose.waitOr("player") { playerView(compose.activity) != null }
        assertFalse(compose.hasText("Preparando streaming…"))
    }

    /** Error path: an account without a plan is refused playback with the server's message. */
    @Test fun playbackRefusedWithoutPlan() {
        compose.waitForText("¿Tienes código de acceso? Actívalo aquí")
        compose.onNodeWithText("¿Tienes código de acceso? Actívalo aquí").performScrollTo().performClick()
        compose.waitForText("Activar acceso")
        compose.onNodeWithText("Código de acceso").performTextInput("SINPLAN1")
        compose.onNodeWithText("Activar acceso").performClick()
        compose.waitForText("El Último Faro", 30_000)
        compose.onNodeWithText("Reproducir").performClick()
        compose.waitOr("noplan") { compose.hasText("Tu plan no está activo", substring = true) }
        assertEquals(null, playerView(compose.activity))
    }

    /** Search: catalog titles by name, then the provider's; a result opens its detail. */
    @Test fun searchCatalogThenProviderAndOpen() {
        compose.loginAs(user, "clave123")
        compose.waitForText("El Último Faro")
        compose.onNodeWithContentDescription("Buscar").performClick()
        compose.waitForText("Buscar películas y series")
        compose.onNode(hasSetTextAction()).performTextInput("faro")
        compose.waitForText("El Último Faro")
        compose.onNode(hasSetTextAction()).performTextReplacement("reloj")
        compose.waitForText("El Reloj del Abuelo", substring = true)
        compose.onNode(hasText("El Reloj del Abuelo", substring = true)).performClick()
        compose.waitOr("detail", 10_000) { !compose.hasText("Buscar películas y series") }
        assertTrue(compose.hasText("El Reloj del Abuelo", substring = true))
    }
}
