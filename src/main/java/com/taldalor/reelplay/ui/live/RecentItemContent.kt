/*
 * Renders one row of the recent channels list from an index, passing ChannelRow the channel, its
 * favourite flag from favIds, both callbacks and a modifier that carries focus only for the
 * channel named by focusChannel.
 */
package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.taldalor.reelplay.data.LiveChannel

internal class RecentItemContent(
    private val items: List<LiveChannel>,
    private val playResolved: (LiveChannel) -> Unit,
    private val favIds: Set<String>,
    private val onToggleFav: (LiveChannel) -> Unit,
    private val chanFocus: FocusRequester,
    private val focusChannel: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this throws IndexOutOfBoundsException.
        val channel = items[index]
        ChannelRow(
            channel,
            playResolved,
            favIds.contains(channel.id),
            onToggleFav,
            // Only the channel that should get focus carries the focus requester
            if (channel.id == focusChannel.value) {
                Modifier.focusRequester(chanFocus)
            } else {
                Modifier
            },
        )
    }
}
