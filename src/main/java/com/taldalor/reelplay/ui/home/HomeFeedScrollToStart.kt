/*
 * Animates the home feed scroll state back to offset zero, suspending until the animation ends.
 */
package com.taldalor.reelplay.ui.home

import androidx.compose.foundation.ScrollState

internal suspend fun homeFeedScrollToStart(scrollState: ScrollState) {
    scrollState.animateScrollTo(0)
}
