package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

/** Toca la imagen: cierra la guía si está abierta o, si no, alterna la info;
 *  y REANUDA SIEMPRE si no está reproduciendo. */
internal suspend fun PointerInputScope.detectPlayerTaps(
    player: ExoPlayer,
    guideOpenState: MutableState<Boolean>,
    infoVisibleState: MutableState<Boolean>
) {
    // A tap while the guide is open only closes the guide and leaves info visibility unchanged.
    detectTapGestures(onTap = {
        if (guideOpenState.value) {
            guideOpenState.value = false
        } else {
            infoVisibleState.value = !infoVisibleState.value
        }
        if (!player.isPlaying) player.play()
    })
}
