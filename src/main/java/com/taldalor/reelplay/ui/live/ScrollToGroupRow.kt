package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.lazy.LazyListState

/**
 * Targets the item one past recentATvBlockBase plus gi, e.g. base 4 and gi 2 scroll to item 7.
 */
suspend fun LazyListState.scrollToRecentItem(
    recentATvBlockBase: Int,
    gi: Int,
) = animateScrollToItem(recentATvBlockBase + 1 + gi)
