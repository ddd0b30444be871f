package com.taldalor.reelplay.data

/**
 * Private, so only declarations in this same file can use it.
 */
private data class PlaybackTarget(
    val kind: String,
    val contentId: String,
)
