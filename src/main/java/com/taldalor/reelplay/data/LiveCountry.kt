/*
 * Groups a country's channels, defaulting count and loaded from that list.
 */
package com.taldalor.reelplay.data

data class LiveCountry(
    val code: String,
    val name: String,
    val channels: List<LiveChannel>,
    val count: Int = channels.size,
    val loaded: Boolean = channels.isNotEmpty(),
)
