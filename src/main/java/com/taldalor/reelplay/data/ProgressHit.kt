/*
 * Holds one content's playback position in seconds and its updatedAt stamp.
 */
package com.taldalor.reelplay.data

data class ProgressHit(val contentId: String, val positionSeconds: Int, val updatedAt: Long)
