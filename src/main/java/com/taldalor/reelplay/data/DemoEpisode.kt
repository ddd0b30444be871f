package com.taldalor.reelplay.data

/** Episodio de una serie. */
data class DemoEpisode(
    val id: String,
    val name: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val duration: String = ""
)
