package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.lazy.LazyListState

/**
 * Targets the item one past groupsBase plus gi, e.g. base 4 and gi 2 scroll to item 7.
 */
suspend fun LazyListState.scrollToGroupRow(
    groupsBase: Int,
    gi: Int,
) = animateScrollToItem(groupsBase + 1 + gi)
