package com.taldalor.reelplay.ui.layout

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.InputDevice
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Detecta si la app corre en una tele (modo UI de TV, leanback o sin pantalla táctil) o como UI táctil. */
fun isTelevision(context: Context): Boolean {
    // 1) UI mode: se enmascara el tipo de modo y se compara con el de televisión.
    val isTelevisionUiMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION
    // A television UI mode decides at once, before any touchscreen probe.
    if (isTelevisionUiMode) return true
    // 2) Una pantalla táctil física (no virtual) descarta la tele.
    val hasNonVirtualTouchscreen = InputDevice.getDeviceIds().any { id ->
        val device = InputDevice.getDevice(id) ?: return@any false
        if (device.isVirtual) return@any false
        device.supportsSource(InputDevice.SOURCE_TOUCHSCREEN)
    }
    // This is checked before leanback, so a physical touchscreen gives the touch layout even when
    // the leanback feature is declared.
    if (hasNonVirtualTouchscreen) return false
    // 3) El hardware declara la feature oficial de TV (leanback).
    val packageManager = context.packageManager
    if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
    // 4) Sin touchscreen: dispositivo no táctil → layout TV.
    return !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
}

@Composable
fun rememberPosterLayout(): PosterLayout {
    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    // The layout is recomputed only when width, orientation, UI mode or context change; input
    // devices are not keys, so a newly attached touchscreen is seen only after one of them
    // changes.
    return remember(
        configuration.screenWidthDp,
        configuration.orientation,
        configuration.uiMode,
        context
    ) {
        val screenWidthDp = configuration.screenWidthDp
        val isTelevision = isTelevision(context)
        val isWide = isTelevision || screenWidthDp >= 700
        // TV always gets 8 or 9 columns, whatever the width; for example, 960 dp gives 8 on TV but
        // 5 otherwise.
        val gridColumns = if (isTelevision) {
            when {
                screenWidthDp >= 1600 -> 9
                else -> 8
            }
        } else {
            when {
                screenWidthDp >= 1600 -> 7
                screenWidthDp >= 1280 -> 6
                screenWidthDp >= 960 -> 5
                screenWidthDp >= 700 -> 4
                else -> 3
            }
        }
        val rowPosterWidth = if (isWide) 168.dp else 128.dp
        PosterLayout(
            isWide = isWide,
            gridColumns = gridColumns,
            rowPosterWidth = rowPosterWidth
        )
    }
}
