/*
 * Undoes the player's full-screen window setup when disposed. It clears the insets listener and
 * the fullscreen flag, restores the cutout mode, shows the system bars and resets system UI flags.
 * It then clears the shared session flags and publishes picture-in-picture params with false.
 */
package com.taldalor.reelplay.ui.player

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.taldalor.reelplay.PipController
import com.taldalor.reelplay.PlaybackSession

class WindowRestoreEffect(
    private val view: View,
    private val win: Window?,
    private val oldCutout: Int?,
    private val insetsCtl: WindowInsetsControllerCompat?,
    private val activity: Activity?,
) : DisposableEffectResult {
    @Suppress("DEPRECATION")
    override fun dispose() {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
        win?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Cutout mode only exists from Android P on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null oldCutout leaves the cutout mode as it is.
            oldCutout?.let {
                win?.attributes?.let { lp ->
                    lp.layoutInDisplayCutoutMode = it
                    // Reassigning the attributes makes the window apply the restored mode.
                    win.attributes = lp
                }
            }
        }
        insetsCtl?.show(WindowInsetsCompat.Type.systemBars())
        // Zero clears every legacy system UI visibility flag.
        view.systemUiVisibility = 0
        PlaybackSession.active = false
        PlaybackSession.pipRequested = false
        activity?.let { PipController.publishParams(it, false) }
    }
}
