package com.taldalor.reelplay.ui.profile

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.FocusRequester

/**
 * Animates the profile column back to the top, then moves focus to the top
 * button. A failed focus request is ignored.
 */
internal suspend fun scrollToTopAndFocus(
    scrollState: ScrollState,
    topButtonFocus: FocusRequester,
) {
    // Suspends until the scroll animation ends, so focus moves only once the column is at the top.
    scrollState.animateScrollTo(0)
    runCatching { topButtonFocus.requestFocus() }
}
