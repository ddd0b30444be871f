package com.taldalor.reelplay.ui.live

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class LivePlayerListener(
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val playingOkState: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val skipsLeftState: MutableState<Int>
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        // IDLE counts as loading as well as BUFFERING. Only READY clears the error text and sets
        // playingOkState.
        loadingState.value = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
        if (state == Player.STATE_READY) {
            errorState.value = ""
            playingOkState.value = true
        }
    }

    override fun onPlayerError(e: PlaybackException) {
        // Si una señal falla y hay otras en la MISMA fuente, salta sola a la
        // siguiente mientras queden saltos antes de rendirse.
        if (e.errorCode != PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && player.mediaItemCount > 1 && skipsLeftState.value > 0) {
            // Each automatic skip uses up one from skipsLeftState. Falling behind the live window is
            // not a failed signal, so it goes to the check below; at zero skips, errors fall through
            // to that check and then to the error text.
            skipsLeftState.value = skipsLeftState.value - 1
            player.seekToNextMediaItem()
            // The error leaves the player idle, so it must be prepared again before play() can
            // resume it.
            player.prepare()
            player.play()
            return
        }
        // Quedó detrás de la ventana live → vuelve a la posición por defecto y re-prepara.
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition()
            player.prepare()
            player.play()
            return
        }
        errorState.value = "Señal caída — reintentando…"
    }
}
