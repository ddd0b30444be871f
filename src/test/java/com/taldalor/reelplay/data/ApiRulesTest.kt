/*
 * Calls ReelplayApi directly, with a SessionStore on the Robolectric application context, and
 * checks the server's answers. The API reads and updates that store's tokens, password and base
 * URL. Each test therefore logs in first, then edits the store to force a case. freshMember gives
 * a test a brand-new account, so the server holds no progress for it.
 */
package com.taldalor.reelplay.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ReelplayApi against the REELPLAY stand-in: token renewal, error messages, Continue watching, saved progress. */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val store = SessionStore(ApplicationProvider.getApplicationContext<Context>())
    private val api = ReelplayApi(store, "t1-device")

    /**
     * Logs in against whatever base URL the store holds at the time of the call.
     */
    private fun login(user: String, password: String) = api.login(store.apiBase, user, password)

    /** A new account of its own, so the server's progress starts empty whatever ran before. */
    private fun freshMember() {
        // Admin rights are needed to create the account; the later login replaces the admin
        // session in the store with the new member.
        login("admin", "admin123")
        // Eight characters of a random UUID keep account names distinct across runs.
        val name = "t1-" + UUID.randomUUID().toString().take(8)
        api.createUser("Prueba T1", name, "clave123")
        login(name, "clave123")
    }

    /**
     * Requires the block to throw IllegalStateException and returns its message for comparison.
     */
    private fun failure(block: () -> Unit): String? = assertThrows(IllegalStateException::class.java) { block() }.message

    @Test fun staleTokenIsRenewedByRefreshTokenElseByLoginElseAsksToLogIn() {
        login("admin", "admin123")
        val oldRefresh = store.refreshToken
        store.accessToken = "stale"
        assertTrue(api.loadMyPlan().unlimited)                    // renewed through /auth/refresh
        assertNotEquals("stale", store.accessToken)
        // Renewing through refresh rotates both the access token and the refresh token.
        assertNotEquals(oldRefresh, store.refreshToken)
        store.accessToken = "stale"; store.refreshToken = "rt-unknown"
        assertTrue(api.loadMyPlan().unlimited)                    // refresh refused: logs in again with the saved password
        store.accessToken = "stale"
        assertTrue(api.loadProviderEpg().length() > 0)            // array routes renew too
        assertNotEquals("stale", store.accessToken)
        // With no refresh token and a wrong saved password, both ways of renewing fail; the next
        // check repeats this with no password at all.
        store.accessToken = "stale"; store.refreshToken = ""; store.password = "mala"
        assertEquals("La sesión expiró. Entra de nuevo.", failure { api.loadMyPlan() })
        store.accessToken = "stale"; store.password = ""
        assertEquals("La sesión expiró. Entra de nuevo.", failure { api.loadMyPlan() })
    }

    @Test fun errorsCarryTheServerMessageElseTheStatus() {
        freshMember()
        assertEquals("Código de vinculación no válido", failure { api.approvePairCode("x") })
        assertEquals("Solo el administrador puede hacer esto", failure { api.listAccounts() })
        store.apiBase = "https://site.api.espn.com"               // answers 404 without an error object
        // With no error object in the body, the message falls back to "Error" plus the HTTP
        // status.
        assertEquals("Error 404", failure { api.loadMyPlan() })
    }

    @Test fun continueWatchingTakesTheNewestProgressPerTitle() {
        freshMember()
        val titles = api.loadCatalog()
        val series = titles.first { it.id == "sr-001" }
        store.putLocalProgress("zz-none", "MOVIE", 600, 6000)        // no such title
        store.putLocalProgress("sr-001-s1e1", "EPISODE", 120, 2880)  // older episode of the same series
        // Sleeping 3 ms makes the movie's local save strictly newer than the older episode's; the
        // server save after it is the newest of all.
        Thread.sleep(3)
        store.putLocalProgress("mv-001", "MOVIE", 600, 6000)
        api.saveProgress(series, "sr-001-s1e2", 300_000, 2_880_000)
        store.clearLocalProgress("sr-001-s1e2")                      // now known only to the server
        val cw = api.loadContinueWatching(titles)
        // The series comes first through its newest entry, s1e2 on the server, which beats both
        // local s1e1 and the movie; zz-none matches no title and is dropped.
        assertEquals(listOf("sr-001", "mv-001"), cw.map { it.id })
        assertEquals("sr-001-s1e2", cw[0].playId)
        assertEquals("mv-001", cw[1].playId)
        // A 600 s position is shown as 10 min.
        assertEquals("Continuar · 10 min", cw[1].continueLabel)
    }

    @Test fun saveProgressForgetsUnstartedAndNearlyFinished() {
        freshMember()
        val titles = api.loadCatalog()
        val mv = titles.first { it.id == "mv-004" }
        fun save(posS: Int, durS: Int): Int {
            api.saveProgress(mv, mv.id, posS * 1000L, durS * 1000L)
            // savedPositionMs must agree with the local store, in ms, after every save.
            assertEquals(store.getLocalProgressSeconds(mv.id) * 1000L, api.savedPositionMs(mv, mv.id))
            return store.getLocalProgressSeconds(mv.id)
        }
        // Progress is dropped when 30 s or less remain or at least 92 % is watched; 269 of 300
        // leaves 31 s at 89.7 %, so it is kept.
        assertEquals(269, save(269, 300))   // 31 s left
        assertEquals(0, save(270, 300))     // last 30 s
        // 919 of 1000 is 91.9 %, so it is kept, while 920 reaches 92 % and is dropped.
        assertEquals(919, save(919, 1000))
        assertEquals(0, save(920, 1000))    // 92 %
        // With duration 0, only the 8 s floor applies.
        assertEquals(5000, save(5000, 0))   // unknown duration
        assertEquals(0, save(7, 0))         // under 8 s
        val sr = titles.first { it.id == "sr-002" }
        api.saveProgress(sr, "no-such-episode", 60_000, 3_120_000)  // falls back to the series' own episode
        // The save is stored under the series' own playId.
        assertEquals(60, store.getLocalProgressSeconds(sr.playId))
    }
}
