/*
 * Immutable bundle of a play id, title name and progress label.
 */
package com.taldalor.reelplay.ui

internal data class PendingPlay(
    val playId: String,
    val titleName: String,
    val progressLabel: String
)
