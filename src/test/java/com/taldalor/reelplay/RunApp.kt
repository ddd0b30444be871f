package com.taldalor.reelplay

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The start: runs MainActivity in Robolectric, the host, against the stand-ins in stubs/ and prints the texts on screen.
 * It only does the host's part: the device as a box would be (Wi-Fi scan results, device owner in the kiosk build,
 * pass-through media decoders), then it launches the activity and lets it run. With -Dreelplay.user and
 * -Dreelplay.password it types them on the login screen, as a person would. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private val device = TestRule { base, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                setUpDevice(ApplicationProvider.getApplicationContext())
                base.evaluate()
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(device).around(compose)

    @Test fun run() {
        runFor(System.getProperty("reelplay.seconds", "25").toInt())
        printScreen("after start")
        val user = System.getProperty("reelplay.user") ?: return
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(user)
        fields[1].performTextInput(System.getProperty("reelplay.password", ""))
        compose.onNode(hasText("Entrar") and hasClickAction()).performClick()
        runFor(System.getProperty("reelplay.seconds", "25").toInt())
        printScreen("after login as $user")
    }

    private fun runFor(seconds: Int) = repeat(seconds * 4) {
        compose.mainClock.advanceTimeBy(250)
        Thread.sleep(250)
    }

    private fun printScreen(title: String) {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) lines += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotBlank()) lines += "[${it.text}]" }
            node.children.forEach { walk(it) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("==== REELPLAY screen, $title ====\n" + lines.joinToString("\n") + "\n====")
    }
}

/** A box as the app expects it: Wi-Fi on with networks around, the app as device owner (kiosk build), decoders. */
internal fun setUpDevice(context: Context) {
    val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    wifi.isWifiEnabled = true
    shadowOf(wifi).setScanResults(listOf(
        ScanResult().apply { SSID = "Casa"; capabilities = "[WPA2-PSK-CCMP][ESS]"; level = -45 },
        ScanResult().apply { SSID = "Vecino"; capabilities = "[ESS]"; level = -80 },
    ))
    if (BuildConfig.KIOSK) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(ComponentName(context, KioskOwner::class.java))
    }
    for (mime in listOf(MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_VIDEO_AVC)) {
        val name = "host.passthrough." + mime.substringAfter('/')
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat().apply {
                setString(MediaFormat.KEY_MIME, mime)
            }).setIsEncoder(false).setProfileLevels(arrayOf()).apply {
                if (mime.startsWith("video")) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            }.build(),
        ).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output -> output.put(input) })
    }
}
