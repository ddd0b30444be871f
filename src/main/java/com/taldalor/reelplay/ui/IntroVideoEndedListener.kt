package com.taldalor.reelplay.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

// Marks the intro as ended when playback finishes.
class IntroVideoEndedListener(
    private val endedState: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Only STATE_ENDED sets the flag; nothing here resets it to false.
        if (playbackState == Player.STATE_ENDED) endedState.value = true
    }
}
