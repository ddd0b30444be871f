/*
 * Renders one row of a lazy channel list from an index: it looks up the channel, checks its id
 * against the favourite ids and passes the channel, both callbacks and a modifier to ChannelRow.
 */
package com.taldalor.reelplay.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.taldalor.reelplay.data.LiveChannel

internal class GroupChannelItemContent(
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
            if (channel.id == focusChannel.value) {
                Modifier.focusRequester(chanFocus)
            } else {
                Modifier
            },
        )
    }
}
