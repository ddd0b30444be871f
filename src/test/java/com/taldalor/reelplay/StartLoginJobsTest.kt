/*
 * Drives MainActivity end to end under Robolectric on a large landscape mdpi screen. It uses a
 * pair from mainActivityRule: a chain rule that runs the setup block before launch, and the
 * Compose rule the tests use. Each test starts from a kiosk box. The app is device owner, another
 * home launcher is installed, location and nearby-Wi-Fi permissions are granted, and two networks
 * are in the scan results. Tests find nodes by text, click them, and check the screen, the session
 * store, Wi-Fi suggestions, lock task state or started intents. kioskAskPin is top-level state
 * that outlives a test, so it is cleared both in setup and after each test.
 */
package com.taldalor.reelplay

import android.Manifest
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.RestrictionsManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasClickAction
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Start, log in, access code, Wi-Fi, leave kiosk, app update — all from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1200dp-mdpi")
class StartLoginJobsTest {
    /**
     * This is a getter, so each use reads the application context at that moment rather than one
     * captured when the field was initialised.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    // A kiosk box: this app is device owner, another launcher is installed, Wi-Fi is on with two networks around.
    private val rules = mainActivityRule {
        // Cleared before launch, so a flag left set elsewhere cannot open the PIN dialog at start.
        kioskAskPin = false
        // Device owner status is set before launch; the first test then expects the activity to be
        // in lock task mode.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, KioskOwner::class.java))
        // This activity answers MAIN with the HOME and DEFAULT categories, so leaving kiosk has
        // another launcher to start; the seven-tap test expects its class name in the started
        // intent.
        val launcher = ComponentName("com.other.launcher", "com.other.launcher.Home")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) },
        )
        // Reading scan results needs location permission, and NEARBY_WIFI_DEVICES on newer
        // platforms; granting them up front lets the Wi-Fi screen list networks without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wm.isWifiEnabled = true
        // CasaWifi is WPA2-secured and Libre is open; the Wi-Fi test picks the secured one so that
        // a password is asked for.
        shadowOf(wm).setScanResults(listOf(
            ScanResult().apply { SSID = "CasaWifi"; capabilities = "[WPA2-PSK-CCMP][ESS]"; level = -50 },
            ScanResult().apply { SSID = "Libre"; capabilities = "[ESS]"; level = -70 },
        ))
    }
    /**
     * Only the chain is registered with JUnit; compose is the Compose rule from the same pair.
     */
    @get:Rule val chain: TestRule = rules.first
    private val compose = rules.second

    @After fun closePinDialog() { kioskAskPin = false } // top-level state: no PIN dialog left for the next test

    @Test fun startShowsIntroThenLoginLocksTaskAndDpadPatternAsksPin() {
        // The intro was last seen on an earlier boot: start again; the intro holds the screen until it ends (15 s).
        sessionStore().introBootStamp = 1L
        // With autoAdvance off, the Compose clock moves only when the test advances it, so the 15
        // s intro can be checked at 5 s and passed at 16 s.
        compose.mainClock.autoAdvance = false
        compose.activityRule.scenario.recreate()
        compose.mainClock.advanceTimeBy(5_000)
        assertFalse(compose.hasText("Usuario"))
        // The 5 s plus 11 s makes 16 s, one second past the end of the intro.
        compose.mainClock.advanceTimeBy(11_000)
        compose.mainClock.autoAdvance = true
        compose.waitForText("Usuario")
        // The stamp is now this boot's start, wall clock minus elapsed realtime; the 10 s window
        // covers the time between the app writing it and this check.
        assertTrue(abs(sessionStore().introBootStamp - (System.currentTimeMillis() - SystemClock.elapsedRealtime())) < 10_000)
        assertTrue(shadowOf(compose.activity).isLockTask)
        // Keys go through the activity as on the box; their write to kioskAskPin is then applied as the app's
        // GlobalSnapshotManager would (under Robolectric an earlier test can leave its main-thread dispatcher stuck).
        val key = { code: Int -> compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); Snapshot.sendApplyNotifications() }
        key(KeyEvent.KEYCODE_0) // a stray key restarts the pattern
        // Up, up, down, down, left, right, left, right: the key events reach feedDpadKey and the root's PIN dialog.
        intArrayOf(19, 19, 20, 20, 21, 22, 21).forEach(key)
        // That makes seven of the eight keys, so the pattern is incomplete and no PIN dialog may
        // show yet.
        compose.waitForIdle()
        assertFalse(compose.hasText("Clave"))
        // The eighth key, right, completes the pattern.
        key(22)
        compose.waitForText("Clave")
        compose.onNodeWithText("Cancelar").performClick()
        compose.waitForIdle()
        assertFalse(compose.hasText("Clave"))
    }

    /**
     * Blank fields and a wrong password both get the same server message, and neither leaves a
     * token behind.
     */
    @Test fun loginWithUserAndPassword_blankAndWrongShowServerMessage() {
        compose.typeLogin("", "")
        compose.waitForText("Usuario o contraseña incorrectos")
        compose.typeLogin("ana", "mala")
        compose.waitForText("Usuario o contraseña incorrectos")
        assertTrue(sessionStore().accessToken.isBlank())
        // Only the password field is replaced; the user field keeps "ana" from the last attempt.
        compose.onNodeWithText("Contraseña").performScrollTo().performTextClearance()
        compose.onNodeWithText("Contraseña").performTextInput("ana123")
        compose.onNode(hasText("Entrar") and hasClickAction()).performScrollTo().performClick()
        // "Inicio" marks the home screen after a successful login.
        compose.waitForText("Inicio")
        assertEquals("ana", sessionStore().email)
        assertEquals("MEMBER", sessionStore().role)
        assertFalse(compose.hasText("Usuario"))
        // No stored session preference may hold the password in plain text.
        assertFalse(app.getSharedPreferences("reelplay_session", Context.MODE_PRIVATE).all.containsValue("ana123"))
    }

    @Test fun accessCodeActivatesANewAccount() {
        compose.onNodeWithText("¿Tienes código de acceso? Actívalo aquí").performScrollTo().performClick()
        compose.onNodeWithText("Código de acceso").performScrollTo().performTextInput("prueba24")
        compose.onNode(hasText("Activar acceso") and hasClickAction()).performScrollTo().performClick()
        // Activation finishes in the background, so the test waits up to 30 s for the form to
        // disappear.
        compose.waitUntil(30_000) { !compose.hasText("Código de acceso") }
        // The account made for code prueba24 is stored under email codigo-prueba24.
        assertEquals("codigo-prueba24", sessionStore().email)
        assertTrue(sessionStore().isLoggedIn)
    }

    @Test fun wifiSetup_shortPasswordRefused_thenNetworkSaved() {
        compose.waitForText("Configurar Wi-Fi")
        compose.onNodeWithText("Configurar Wi-Fi").performScrollTo().performClick()
        compose.waitForText("CasaWifi")
        compose.onNodeWithText("Libre").assertExists()
        compose.onNodeWithText("CasaWifi").performClick()
        // The password is typed with the on-screen keyboard: three taps give 3 characters, which
        // are refused, and five more give 8, the minimum.
        repeat(3) { compose.onNodeWithText("a").performClick() }
        compose.onNodeWithText("Conectar").performClick()
        compose.waitForText("La clave debe tener al menos 8 caracteres")
        repeat(5) { compose.onNodeWithText("b").performClick() }
        compose.onNodeWithText("Conectar").performClick()
        compose.waitForText("Conectando a CasaWifi…")
        val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Connecting stores the network as a Wi-Fi suggestion asynchronously, so the test waits up
        // to 10 s for one to appear.
        compose.waitUntil(10_000) { wm.networkSuggestions.isNotEmpty() }
        assertEquals(listOf("CasaWifi"), wm.networkSuggestions.map { it.ssid })
        // The suggestion holds the typed passphrase, "aaa" plus "bbbbb".
        assertEquals("aaabbbbb", wm.networkSuggestions.single().passphrase)
    }

    @Test fun sevenTapsAskPin_wrongPinRefused_rightPinOpensLauncher() {
        compose.waitForText("v1.0")
        val version = compose.onNodeWithText("v1.0").performScrollTo()
        // Six taps on the version label must not open the dialog; the seventh does.
        repeat(6) { version.performClick() }
        compose.waitForIdle()
        assertFalse(compose.hasText("Clave"))
        version.performClick()
        compose.waitForText("Clave")
        "12345".forEach { compose.onNode(hasText("$it") and hasClickAction()).performClick() }
        compose.waitForText("Clave incorrecta")
        "77080".forEach { compose.onNode(hasText("$it") and hasClickAction()).performClick() }
        // With the right PIN, lock task ends and the launcher added in setup is the next activity
        // started.
        compose.waitForIdle()
        assertFalse(compose.hasText("Clave"))
        assertFalse(shadowOf(compose.activity).isLockTask)
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.other.launcher.Home", started.component?.className)
        // A PIN set in the device's managed configuration takes the place of the built-in one.
        shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(Bundle().apply { putString("kiosk_pin", "24680") })
        // Seven taps open the dialog again; the built-in PIN 77080 is now refused and 24680 is
        // accepted.
        repeat(7) { version.performClick() }
        compose.waitForText("Clave")
        "77080".forEach { compose.onNode(hasText("$it") and hasClickAction()).performClick() }
        compose.waitForText("Clave incorrecta")
        "24680".forEach { compose.onNode(hasText("$it") and hasClickAction()).performClick() }
        // Accepting the PIN clears the top-level flag that shows the dialog.
        assertFalse(kioskAskPin)
    }

    @Test fun updateSkippedThenForced_downloadedAndHandedToInstaller() {
        // The stand-in offers what stubs/build/update.json says while it exists; each return to the foreground checks.
        val override = File(File(System.getProperty("jdk.net.hosts.file")!!).parentFile, "build/update.json")
        // Stepping down to STARTED and back to RESUMED counts as a return to the foreground, which
        // triggers the update check.
        val resume = { compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED) }
        // The finally block deletes the override even when an assertion fails, so no update stays
        // on offer for later tests.
        try {
            override.writeText("""{"latestVersionCode": 9999, "latestVersionName": "9.9.9"}""")
            resume()
            compose.waitForText("Nueva versión 9.9.9")
            compose.onNodeWithText("Omitir esta versión").performClick()
            compose.waitUntil(5_000) { !compose.hasText("Nueva versión 9.9.9") }
            // Skipping stores the offered version code, 9999.
            assertEquals(9999, sessionStore().skippedUpdateVersionCode())
            // A forced update is offered even though skipped, with no way to skip it.
            override.writeText("""{"latestVersionCode": 9999, "latestVersionName": "9.9.9", "minVersionCode": 9999}""")
            resume()
            compose.waitForText("Nueva versión 9.9.9")
            assertFalse(compose.hasText("Omitir esta versión"))
            compose.onNode(hasText("Actualizar") and hasClickAction()).performClick()
            // Tapping Actualizar downloads the APK and then starts an activity; the test waits up
            // to 30 s for that.
            compose.waitUntil(30_000) { shadowOf(app).peekNextStartedActivity() != null }
        } finally {
            override.delete()
        }
        // The handover is a VIEW intent with the APK MIME type and the app's FileProvider URI for
        // the file downloaded into cache/updates.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.taldalor.reelplay.fileprovider/updates/reelplay-latest.apk", intent.data.toString())
        assertTrue(File(app.cacheDir, "updates/reelplay-latest.apk").length() > 0)
        compose.waitForIdle()
        // The forced dialog is still shown after the installer was started.
        assertTrue(compose.hasText("Nueva versión 9.9.9"))
    }
}
