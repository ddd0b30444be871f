/*
 * Watches the intro ExoPlayer: volume is set to full both when playing begins and on the first
 * rendered frame, and the shared flag turns true at playback end.
 */
package com.taldalor.reelplay.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Forces full volume once playback starts and marks intro completion.
class IntroVideoPlaybackListener(
    private val player: ExoPlayer,
    private val endedState: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            player.volume = 1f
        }
    }

    override fun onRenderedFirstFrame() {
        player.volume = 1f
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Other states never reset the flag to false.
        if (playbackState == Player.STATE_ENDED) {
            endedState.value = true
        }
    }
}
