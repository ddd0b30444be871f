/*
 * Exercises three lists that SessionStore keeps in the app's shared preferences: local playback
 * progress, recent live channels and favourite channels. One store is built on the Robolectric
 * application context. Every assertion depends on the order of the calls before it, so steps
 * inside a test must keep their sequence. The last test writes raw text under the favLive key of
 * the reelplay_session preferences to show that an unreadable value reads back as an empty list.
 */
package com.taldalor.reelplay.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SessionStore's rules for local progress, recent live channels and favourite channels. */
@RunWith(RobolectricTestRunner::class)
class SessionStoreRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val store = SessionStore(ctx)

    @Test fun localProgressKeepsOnlyStartedUnfinishedNewestFirst() {
        store.putLocalProgress("a", "MOVIE", 100, 1000)
        store.putLocalProgress("a", "MOVIE", 120, 1000)              // replaces the earlier entry
        assertEquals(120, store.getLocalProgressSeconds("a"))
        assertEquals(0, store.getLocalProgressSeconds("nada"))
        // The 3 ms sleep gives each entry a later save time, so the newest-first order is fixed.
        fun put(id: String, pos: Int, dur: Int) { Thread.sleep(3); store.putLocalProgress(id, "EPISODE", pos, dur) }
        // Each pair straddles one rule, so one entry of every pair is dropped. 8 s is the first
        // started position. 270 of 300 leaves exactly 30 s. 920 of 1000 reaches 92 %.
        put("b7", 7, 1000)       // under 8 s: not started
        put("b8", 8, 1000)
        put("c269", 269, 300)    // 31 s left
        put("c270", 270, 300)    // last 30 s: finished
        put("d919", 919, 1000)
        put("d920", 920, 1000)   // 92 %: finished
        put("e", 5000, 0)        // unknown duration
        // A zero duration skips the finished checks, so e is kept and, saved last, comes first. a
        // was saved before the others and stays last.
        assertEquals(listOf("e", "d919", "c269", "b8", "a"), store.listLocalProgress().map { it.contentId })
        store.clearLocalProgress("a")
        // Clearing an id that was never saved changes nothing.
        store.clearLocalProgress("nada")
        assertEquals(0, store.getLocalProgressSeconds("a"))
        assertEquals(listOf("e", "d919", "c269", "b8"), store.listLocalProgress().map { it.contentId })
    }

    @Test fun recentLiveMovesToFrontWithoutDuplicatesKeepingFive() {
        listOf("1", "2", "3", "4", "5", "6").forEach(store::addRecentLive)
        // Six adds keep only the five newest. Re-adding 4 moves it to the front rather than
        // storing a second copy.
        assertEquals(listOf("6", "5", "4", "3", "2"), store.recentLiveIds())
        store.addRecentLive("4")
        assertEquals(listOf("4", "6", "5", "3", "2"), store.recentLiveIds())
    }

    @Test fun favouritesToggleNewestFirstCappedAt100AndSurviveBadData() {
        store.toggleFavLive("a"); store.toggleFavLive("b")
        assertEquals(listOf("b", "a"), store.favLiveIds())
        store.toggleFavLive("a")
        assertEquals(listOf("b"), store.favLiveIds())
        (1..100).forEach { store.toggleFavLive("c$it") }
        assertEquals(100, store.favLiveIds().size)
        assertEquals("c100", store.favLiveIds().first())
        assertEquals("c1", store.favLiveIds().last())             // "b" fell off the end
        ctx.getSharedPreferences("reelplay_session", Context.MODE_PRIVATE).edit().putString("favLive", "{roto").commit()
        assertEquals(emptyList<String>(), store.favLiveIds())
    }
}
