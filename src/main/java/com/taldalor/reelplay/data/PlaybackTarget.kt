package com.taldalor.reelplay.data

/**
 * Internal: ReelplayApi picks it for the progress routes.
 */
internal data class PlaybackTarget(
    val kind: String,
    val contentId: String,
)
