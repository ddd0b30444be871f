/*
 * Describes one live channel with its stream URL and alternate URLs.
 */
package com.taldalor.reelplay.data

data class LiveChannel(
    val id: String,
    val num: Int,
    val name: String,
    val category: String,
    val logo: String?,
    val url: String,
    val status: String,
    val alt: List<String> = emptyList(),
) {
    /**
     * Any status other than "DEAD" counts as alive.
     */
    val alive: Boolean get() = status != "DEAD"
}
