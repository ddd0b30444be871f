package com.taldalor.reelplay

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasText as hasTextMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.taldalor.reelplay.data.ReelplayApi
import com.taldalor.reelplay.data.SessionStore
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import java.util.concurrent.atomic.AtomicBoolean

/** The app's own SessionStore (the same prefs the running app reads). */
fun sessionStore(): SessionStore = SessionStore(ApplicationProvider.getApplicationContext<Context>())

/** Marks the intro as seen for this boot, as the app itself does after the video. */
fun skipIntro() {
    sessionStore().introBootStamp = System.currentTimeMillis() - SystemClock.elapsedRealtime()
}

/** Runs [before] (device set-up, [skipIntro], …) and then launches MainActivity. While it runs, state written outside
 *  composition is applied from the main looper, as the app's GlobalSnapshotManager would: under Robolectric an earlier
 *  test can leave that manager's dispatcher stuck, and a wait for idle then never ends. */
fun mainActivityRule(introSeen: Boolean = true, before: () -> Unit = {}): Pair<TestRule, AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>> {
    val compose = createAndroidComposeRule<MainActivity>()
    val setup = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                if (introSeen) skipIntro(); forgetLeagueTables(); before()
                val main = Handler(Looper.getMainLooper())
                val pending = AtomicBoolean()
                val writes = Snapshot.registerGlobalWriteObserver {
                    if (pending.compareAndSet(false, true)) main.post { pending.set(false); Snapshot.sendApplyNotifications() }
                }
                try { base.evaluate() } finally { writes.dispose(); awaitAppWorkersIdle() }
            }
        }
    }
    return RuleChain.outerRule(setup).around(compose) to compose
}

/** Waits until no IO worker runs the app's code: closing the activity cancels its coroutines, but a request already on
 *  a worker still finishes and writes the process-wide catalogs (LiveCatalog), which the next test would then see. */
private fun awaitAppWorkersIdle(timeoutMs: Long = 10_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end && Thread.getAllStackTraces().any { (thread, stack) ->
            thread.name.startsWith("DefaultDispatcher") && stack.any { it.className.startsWith("com.taldalor.reelplay.") } })
        Thread.sleep(20)
}

/** Waits (real time) until [text] is on screen (unmerged tree); on timeout prints the screen. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000, substring: Boolean = false) =
    waitOr(text, timeoutMs) { hasText(text, substring) }

/** An account of the test's own, made by the admin through the app's ReelplayApi (kept in other prefs than the app's). */
internal fun ownMember(plan: Boolean): String {
    val app = ApplicationProvider.getApplicationContext<Context>()
    val ctx = object : ContextWrapper(app) {
        override fun getSharedPreferences(name: String, mode: Int) = app.getSharedPreferences("test-admin", mode)
    }
    val admin = ReelplayApi(SessionStore(ctx), "test-admin")
    admin.login("", "admin", "admin123")
    val user = "t" + System.nanoTime().toString(36)
    val id = admin.createUser("Prueba $user", user, "clave123")
    if (plan) admin.grantMembership(id)
    return user
}

/** Forgets the league tables an earlier test loaded (the app keeps them for the process), so each app run fetches them
 *  as a fresh start does: under the test rule a LaunchedEffect resumes on the IO thread, and a table returned at once
 *  from that cache can be written before the dialog's first composition is applied, which then overwrites it with "loading". */
private fun forgetLeagueTables() =
    (Class.forName("com.taldalor.reelplay.data.ReelplayApiKt").getDeclaredField("leagueTableCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()

internal fun ComposeTestRule.dumpScreen(tag: String) = println("== $tag ==\n" + onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE))

/** waitUntil that prints the screen when it times out. Each check first applies the state written by clicks and keys,
 *  as the app's GlobalSnapshotManager would (under Robolectric an earlier test can leave its main-thread dispatcher stuck). */
internal fun ComposeTestRule.waitOr(tag: String, ms: Long = 20_000, cond: () -> Boolean) =
    try { waitUntil(ms) { Snapshot.sendApplyNotifications(); cond() } } catch (e: Throwable) { dumpScreen(tag); throw e }

fun ComposeTestRule.hasText(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Types user and password on the login screen and presses "Entrar" (does not wait for the result). */
fun ComposeTestRule.typeLogin(user: String, password: String) {
    waitForText("Usuario")
    if (user.isNotEmpty()) onNodeWithText("Usuario").performScrollTo().performTextInput(user)
    if (password.isNotEmpty()) onNodeWithText("Contraseña").performScrollTo().performTextInput(password)
    onNode(hasTextMatcher("Entrar") and hasClickAction()).performScrollTo().performClick()
}

/** Logs in through the login screen and waits until the session is stored and the login screen is gone. */
fun ComposeTestRule.loginAs(user: String, password: String) {
    typeLogin(user, password)
    waitUntil(30_000) { sessionStore().accessToken.isNotBlank() && !hasText("Usuario") }
    waitForIdle()
}
