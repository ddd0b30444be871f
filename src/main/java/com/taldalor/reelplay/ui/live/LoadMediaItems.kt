package com.taldalor.reelplay.ui.live

import androidx.media3.common.MediaItem
import java.net.URL

/** Reads a playlist at [url]; non-blank, non-comment lines become media items. */
private fun loadMediaItems(url: String): List<MediaItem> = runCatching {
    // Any failure, such as network or malformed URL, yields an empty list rather than throwing.
    URL(url).readText().lines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { MediaItem.fromUri(it.trim()) }
}.getOrDefault(emptyList())
