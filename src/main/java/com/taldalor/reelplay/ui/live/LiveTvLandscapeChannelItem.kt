/*
 * Draws the channel row at index i, marking it as a favourite when its id is in favIds.
 */
package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.taldalor.reelplay.data.LiveChannel

@Composable
internal fun LazyItemScope.LiveTvLandscapeChannelItem(
    i: Int,
    mediaList: List<LiveChannel>,
    playChannel: (LiveChannel) -> Unit,
    favIds: Set<String>,
    toggleFav: (LiveChannel) -> Unit,
    chanFocus: FocusRequester,
    focusChannel: String?,
) {
    // i must lie within mediaList's bounds, or the index lookup throws.
    val ch = mediaList[i]
    // Only the row whose id equals focusChannel carries chanFocus, so a focus request lands on
    // that row; every other row gets a plain Modifier.
    ChannelRowPro(ch, playChannel, ch.id in favIds, toggleFav,
        modifier = if (ch.id == focusChannel) Modifier.focusRequester(chanFocus) else Modifier)
}
