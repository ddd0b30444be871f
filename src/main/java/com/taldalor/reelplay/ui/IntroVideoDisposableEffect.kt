package com.taldalor.reelplay.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// Releases the intro video player on dispose.
class IntroVideoDisposableEffect(
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // A released player cannot be reused; a new instance is needed afterwards.
        player.release()
    }
}
