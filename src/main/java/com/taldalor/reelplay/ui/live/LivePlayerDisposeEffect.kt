/*
 * Undoes the live player's fullscreen window setup when the effect leaves composition, then frees
 * the player. dispose() first detaches the system-UI and insets listeners from the window and
 * view. It then clears the fullscreen flag, shows the system bars, resets system UI visibility and
 * restores the saved cutout mode. The player is released last.
 */
package com.taldalor.reelplay.ui.live

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer

/**
 * DisposableEffectResult que reverte flags de janela, callbacks de
 * insets/system-UI e o modo de recorte da tela, e libera o [player].
 */
class LivePlayerDisposeEffect(
    private val win: Window?,
    private val view: View,
    private val insetsController: WindowInsetsControllerCompat?,
    private val oldCutout: Int?,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        win?.decorView?.setOnSystemUiVisibilityChangeListener(null)
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
        win?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        insetsController?.show(WindowInsetsCompat.Type.systemBars())
        view.systemUiVisibility = 0
        // Cutout mode exists only from API 28. With no window or no saved mode, the current
        // attributes are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && win != null && oldCutout != null) {
            // Assigning attributes back to the window is what makes it apply the changed mode.
            win.attributes = win.attributes.apply { layoutInDisplayCutoutMode = oldCutout }
        }
        player.release()
    }
}
