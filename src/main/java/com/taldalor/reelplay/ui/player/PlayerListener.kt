/*
 * Reacts to player events by writing shared Compose state. An error stores the current position,
 * sets a reconnect message and bumps a reload counter. When playback ends, it either opens a
 * ten-second next-episode overlay or calls onClose.
 */
package com.taldalor.reelplay.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.taldalor.reelplay.data.DemoEpisode

class PlayerListener(
    private val player: ExoPlayer,
    private val resumeMs: MutableState<Long>,
    private val message: MutableState<String?>,
    private val reloadToken: MutableState<Int>,
    private val nextEpisode: DemoEpisode?,
    private val onClose: () -> Unit,
    private val showNextOverlay: MutableState<Boolean>,
    private val nextCountdown: MutableState<Int>,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // Stores where playback stopped, clamped at zero, so a reload can resume there.
        resumeMs.value = player.currentPosition.coerceAtLeast(0L)
        message.value = "Reconectando el stream…"
        // Each error gives a new counter value, even when errors repeat.
        reloadToken.value += 1
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            // With no next episode, the end of playback closes the player.
            if (nextEpisode != null) {
                showNextOverlay.value = true
                nextCountdown.value = 10
            } else onClose()
        }
    }
}
