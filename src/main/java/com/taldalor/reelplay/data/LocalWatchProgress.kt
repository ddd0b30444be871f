/*
 * Records how far one item was watched, in seconds.
 */
package com.taldalor.reelplay.data

data class LocalWatchProgress(
    val contentId: String,
    val kind: String,
    val positionSeconds: Int,
    val durationSeconds: Int,
    val updatedAt: Long,
)
