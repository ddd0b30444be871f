/*
 * A suspending wrapper that passes an event and Android Context to resolveTuneCandidates and
 * returns its channel list unchanged.
 */
package com.taldalor.reelplay.ui.components

import android.content.Context
import com.taldalor.reelplay.data.LiveChannel
import com.taldalor.reelplay.data.SportEvent

internal suspend fun loadTuneCandidates(
    event: SportEvent,
    context: Context,
): List<LiveChannel> = resolveTuneCandidates(event, context)
