package com.taldalor.reelplay.ui.live

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.taldalor.reelplay.data.LiveChannel
import com.taldalor.reelplay.data.LiveCountry

private fun createPlayerView(player: ExoPlayer, fillScreen: Boolean, ctx: Context): PlayerView = PlayerView(ctx).apply {
    this.player = player
    useController = false
    keepScreenOn = true
    // ZOOM crops the video to fill the view; FIT keeps the whole frame and letterboxes.
    resizeMode = if (fillScreen) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
}

fun LazyListScope.buildChannelList(
    channels: List<Any>,
    selectedChannel: MutableState<MainChannel?>,
    selectedIndex: MutableIntState,
    syncKey: MutableState<Int>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>
) {
    // Items must be LiveChannel or LiveCountry; any other type fails the cast in the key lambda.
    itemsIndexed(
        items = channels,
        // Country headers get a prefixed key so they never clash with channel ids
        key = { _, item ->
            if (item is LiveChannel) item.id else "gh-${(item as LiveCountry).code}"
        }
    ) { _, item ->
        when (item) {
            is LiveCountry -> {}

            is LiveChannel -> {
            }
        }
    }
}

/**
 * Notifies the selection callback and toggles the channel's id in the id set.
 */
fun onChannelClick(onSelect: (LiveChannel) -> Unit, channel: LiveChannel, selectedIds: MutableState<Set<String>>) {
    onSelect(channel)
    // Toggles membership: an id already in the set is removed, otherwise added, so a second click
    // on the same channel drops it while onSelect still fires each time.
    setSelectedIds(
        selectedIds,
        if (getSelectedIds(selectedIds).contains(channel.id)) getSelectedIds(selectedIds) - channel.id
        else getSelectedIds(selectedIds) + channel.id
    )
}

fun showPanel(panelVisible: MutableState<Boolean>) {
    setFlag(panelVisible, true)
}
