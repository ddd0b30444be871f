/*
 * Draws the channel row at index i and always passes true as the row's favourite flag.
 */
package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.taldalor.reelplay.data.LiveChannel

@Composable
internal fun LazyItemScope.LiveTvScreenChannelItem(
    i: Int,
    mediaList: List<LiveChannel>,
    playChannel: (LiveChannel) -> Unit,
    toggleFav: (LiveChannel) -> Unit,
    chanFocus: FocusRequester,
    focusChannel: String?,
) {
    val ch = mediaList[i]
    // Only the row whose id equals focusChannel gets chanFocus, so a focus request lands on that
    // row.
    ChannelRow(ch, playChannel, true, toggleFav,
        modifier = if (ch.id == focusChannel) Modifier.focusRequester(chanFocus) else Modifier)
}
